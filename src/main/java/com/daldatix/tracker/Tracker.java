package com.daldatix.tracker;

import java.util.Map;
import java.util.Stack;

/**
 * Calls are kept per thread as stacks, so nested calls on one thread deregister in reverse order.
 */
public interface Tracker {
	/**
	 * Marks a call as in progress and stores the call.
	 */
	void registerCall(MonitoredCall mc);
	
	/**
	 * Removes a call in the in progress manner and calculates its statistics
	 */
	void deregisterCall();
	
	/**
	 * Get a snapshot of the current calls in progress.
	 */
	Map<Thread, Stack<InProgressCall>> getCalls();
	
	/**
	 * Get a snapshot of the calls statistics
	 */
	Map<String, CallStats> getCallStats();
	
	/**
	 * Clear the gathered call statistics.
	 */
	int clearCallStats();
}
