package com.daldatix.tracker;

/**
 * Duration statistics of the finished calls of one name.
 */
public class CallStats {

	private long count;
	private long totalMillis;
	private long maxMillis;

	/**
	 * Adds one finished call that took the given time.
	 */
	public synchronized void addCall(long durationMillis) {
		count++;
		totalMillis += durationMillis;
		maxMillis = Math.max(maxMillis, durationMillis);
	}

	public synchronized long getCount() {
		return count;
	}

	public synchronized long getTotalMillis() {
		return totalMillis;
	}

	public synchronized long getMaxMillis() {
		return maxMillis;
	}

	/**
	 * 0 while no call has finished.
	 */
	public synchronized double getAverageMillis() {
		return count == 0 ? 0 : (double) totalMillis / count;
	}

	@Override
	public synchronized String toString() {
		return "count=" + count + ", total=" + totalMillis + "ms, avg=" + getAverageMillis() + "ms, max=" + maxMillis + "ms";
	}
}
