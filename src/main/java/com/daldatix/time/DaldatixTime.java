package com.daldatix.time;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * A moment as seen by the daldatix clock (as opposed to a device's clock).
 */
public class DaldatixTime implements Serializable {
	private static final long serialVersionUID = 1L;

	private final DateTime timestamp;

	public DaldatixTime(DateTime timestamp) {
		this.timestamp = timestamp;
	}

	public DateTime getTimestamp() {
		return timestamp;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && timestamp.isEqual(((DaldatixTime) o).timestamp);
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
