package com.daldatix.server.sensor.integration;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * A moment as seen by a device's clock (as opposed to the daldatix clock), in the device's zone.
 */
public final class DeviceTime implements Serializable {
	private static final long serialVersionUID = 1L;

	private final DateTime timestamp;

	public DeviceTime(DateTime timestamp) {
		this.timestamp = timestamp;
	}

	public DateTime getTimestamp() {
		return timestamp;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DeviceTime && timestamp.isEqual(((DeviceTime) o).timestamp);
	}

	@Override
	public int hashCode() {
		return Long.hashCode(timestamp.getMillis());
	}

	@Override
	public String toString() {
		return timestamp.toString();
	}
}
