package com.daldatix.server.sensor.integration;

import org.joda.time.DateTime;

import com.daldatix.time.DaldatixTime;

/**
 * A moment as seen by a device's clock (as opposed to the daldatix clock), in the device's zone.
 * It never equals a DaldatixTime of the same instant, as equality compares the classes.
 */
public final class DeviceTime extends DaldatixTime {
	private static final long serialVersionUID = 1L;

	public DeviceTime(DateTime timestamp) {
		super(timestamp);
	}
}
