package com.daldatix.tracker;

/**
 * A metadata object responsible for tracking a single ongoing call.
 *
 */
public class InProgressCall {

	MonitoredCall call;
	long timestamp;

	/**
	 * The timestamp records when the call started being tracked.
	 */
	InProgressCall(MonitoredCall call) {
		this.call = call;
		this.timestamp = System.currentTimeMillis();
	}
}
