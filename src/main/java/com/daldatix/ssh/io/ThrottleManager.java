package com.daldatix.ssh.io;

import java.io.IOException;

/**
 * Limits bytes per wall-clock second; the caller must report what it actually transferred through
 * actualBytesRead.
 */
class ThrottleManager {
	private int maxRate;
	private long secondBeingMeasured;
	private int bytesReadInSecond;
	
	public ThrottleManager(int maxRate) {
		this.maxRate = maxRate;
		this.secondBeingMeasured = System.currentTimeMillis() / 1000;
	}
	
	public int allowTransfer(int byteCount) throws IOException {
		long currentSecond = System.currentTimeMillis() / 1000;
		// Blocks by polling every 100 ms until the clock second changes.
		if(bytesReadInSecond >= maxRate) {
			// We reached the limit for this second. Wait for a new second.
			
			while((currentSecond = System.currentTimeMillis() / 1000) == secondBeingMeasured) {
				try {
					Thread.sleep(100L);
				} catch(InterruptedException ie) {
					// The interrupt flag is not restored; the interruption surfaces only as an
					// IOException.
					throw new IOException("Transfer interrupted.");
				}
			}
		}
		
		if(currentSecond > secondBeingMeasured) {
			// A new second passed, we need to reset the counters.
			bytesReadInSecond = 0;
			secondBeingMeasured = currentSecond;
		}
		
		// If we didn't reach the limit yet.
		int howMuchAllowedForThisSecond = maxRate - bytesReadInSecond;
		
		return Math.min(howMuchAllowedForThisSecond, byteCount);
	}
	
	public void actualBytesRead(int byteRead) {
		bytesReadInSecond += byteRead;
	}
	
	public void setMaxRate(int newValue) {
		maxRate = newValue;
	}
}
