/*
 * Wraps an output stream and caps the bytes written per wall-clock second through a
 * ThrottleManager. Each write first asks how many bytes may pass now, which blocks until the next
 * second once the cap is used up. It then reports the bytes actually written.
 */
package com.daldatix.ssh.io;

import java.io.IOException;
import java.io.OutputStream;

public class ThrottledOutputStream extends OutputStream {
	private OutputStream wrappedStream;
	private ThrottleManager throttleManager;
	
	public ThrottledOutputStream(OutputStream wrappedStream, int maxRate) {
		this.wrappedStream = wrappedStream;
		throttleManager = new ThrottleManager(maxRate);
	}
	
	@Override
	public void write(int b) throws IOException {
		throttleManager.allowTransfer(1);
		wrappedStream.write(b);
		throttleManager.actualBytesRead(1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		int currentI = off;
		int endIndex = off + len;
		while(currentI < endIndex) {
			// With maxRate 100, writing 250 bytes passes 100, waits for the next second, passes
			// 100, waits again and passes the last 50.
			int allowedCount = throttleManager.allowTransfer(endIndex - currentI);
			if(allowedCount > 0) {
				wrappedStream.write(b, currentI, allowedCount);
				throttleManager.actualBytesRead(allowedCount);
				currentI += allowedCount;
			}
		}
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	
	@Override
	public void close() throws IOException {
		super.close();
		wrappedStream.close();
	}

	@Override
	public void flush() throws IOException {
		super.flush();
		wrappedStream.flush();
	}
	
	public void setMaxRate(int newValue) {
		throttleManager.setMaxRate(newValue);
	}
}
