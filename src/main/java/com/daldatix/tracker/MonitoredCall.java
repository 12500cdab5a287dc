package com.daldatix.tracker;

/**
 * A call whose progress and duration a Tracker follows; calls with the same name share one
 * CallStats.
 */
public interface MonitoredCall {
	String getName();
}
