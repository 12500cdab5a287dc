package com.daldatix.server.sensor.integration;

import com.daldatix.time.DaldatixTime;
import com.daldatix.time.TimeUtils;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A class that represents a timestamp that is derived from both the device itself
 * as well as the daldatix server it is associated with. The class allows you to
 * get and display both times, as well as some utility functions to handle
 * the nuances of creating such as timestamp.
 *
 */
public final class DaldatixDeviceTimestamp implements Serializable {

	/*
	 * These fields are deprecated, and are only used to support the deserialization of older records.
	 * @deprecated
	 */
	@Deprecated
	Long deviceEventTime;
	/**
	 * Legacy fields stay null in new objects and are only read once to rebuild deviceTime or
	 * daldatixTime.
	 */
	@Deprecated
	Long localEventTime;
	@Deprecated
	DateTimeZone deviceEventTz;
	@Deprecated
	DateTimeZone localEventTz;
	
	/**
	 * Either these or the legacy fields are set; the getters turn the legacy form into these on
	 * first use.
	 */
	DateTime deviceTime;
	DateTime daldatixTime;
	
	@SuppressWarnings("unused")
	private DaldatixDeviceTimestamp() {
		// allow creating a dummy object for serialization purposes. Note that it is private to limit other usages of it
		// with incomplete data.
	}

	public DaldatixDeviceTimestamp(DeviceTime deviceTime, DaldatixTime daldatixTime) {
		this.deviceTime = deviceTime.getTimestamp();
		this.daldatixTime = daldatixTime.getTimestamp();
	}
	
	public DeviceTime getDeviceEventTime() {
		// A null deviceTime means the object came from a legacy record, so it is rebuilt from
		// millis and zone and the old fields are cleared.
		if (null == deviceTime) {
			// we loaded this from a legacy serialized object
			deviceTime = new DeviceTime(new DateTime(deviceEventTime, deviceEventTz)).getTimestamp();
			// no need to keep it around
			deviceEventTime = null;
			deviceEventTz = null;
		}
		// A new wrapper is returned on every call, around the same stored DateTime.
		return new DeviceTime(deviceTime);
	}
	
	public DaldatixTime getDaldatixEventTime() {
		// Same lazy conversion as for the device time, using the local fields.
		if (null == daldatixTime) {
			// we loaded this from a legacy serialized object
			daldatixTime = new DaldatixTime(new DateTime(localEventTime, localEventTz)).getTimestamp();
			// no need to keep it around
			localEventTime = null;
			localEventTz = null;
		}
		return new DaldatixTime(daldatixTime);
	}
	
	public String getDeviceEventString() {
		return TimeUtils.getCalendarString(getDeviceEventTime().getTimestamp());
	}
	
	public String getDaldatixEventString() {
		return TimeUtils.getCalendarString(getDaldatixEventTime().getTimestamp());
	}
	
	@Override
	public String toString() {
		return String.format("Device time: %s, daldatix time: %s", getDeviceEventString(), getDaldatixEventString());
	}
	
	/**
	 * Allows easily creating a timestamp object based on the event timestamp found in the device, and the
	 * current device time.
	 * The goal is to make this process simpler, and allow developers to avoid mistakes while doing it.
	 *  
	 * @param eventDeviceTime the timestamp of the event as viewed from the device point of view.
	 * @param deviceCurrentTime the current time as reported by the device
	 */
	public static DaldatixDeviceTimestamp createFromDeviceEventTimestamp(DeviceTime eventDeviceTime, DeviceTime deviceCurrentTime) {
		// The server event time is now minus how long ago the event was on the device clock. With
		// device now at 10,000 ms, event at 7,000 ms and server now at 50,000 ms, the server event
		// time is 47,000 ms, in the server's default zone.
		return new DaldatixDeviceTimestamp(
				eventDeviceTime, 
				new DaldatixTime(
						new DateTime(
								System.currentTimeMillis() - // the current daldatix time 
								(deviceCurrentTime.getTimestamp().getMillis() - eventDeviceTime.getTimestamp().getMillis()), // The delta in device events
							DateTimeZone.getDefault())));
	}
	
	/**
	 * Allows easily creating a timestamp object based on the event timestamp in daldatix, and the
	 * current device time.
	 * The goal is to make this process simpler, and allow developers to avoid mistakes while doing it.
	 *  
	 * @param eventDaldatixTime the timestamp of the event as viewed from the daldatix point of view.
	 * @param deviceCurrentTime the current time as reported by the device
	 */	
	public static DaldatixDeviceTimestamp createFromDaldatixEventTimestamp(DaldatixTime eventDaldatixTime, DeviceTime deviceCurrentTime) {
		// first get the delta from when the daldatix server is in relation to device time (could be a few seconds in who knows which direction)
		long daldatixDeviceDelta = (System.currentTimeMillis() - deviceCurrentTime.getTimestamp().getMillis());
		
		// now get the event device time
		long eventDeviceTime = (eventDaldatixTime.getTimestamp().getMillis() - daldatixDeviceDelta);
		
		// The device event time is the server event time shifted by the server-minus-device clock
		// gap, kept in the device's zone. With server now 50,000, device now 48,000 and server
		// event 45,000, the device event is 43,000.
		return new DaldatixDeviceTimestamp(
				new DeviceTime(new DateTime(eventDeviceTime, deviceCurrentTime.getTimestamp().getZone())),
				eventDaldatixTime);  // use the event daldatix time here as is (could be in the past)
	}
	
	/**
	 * Allows creating a timestamp with the current time as reported by the device.
	 * @param deviceCurrentTime the current time as reported by the device
	 */
	public static DaldatixDeviceTimestamp createNowTimestamp(DeviceTime deviceCurrentTime) {
		// Event and current time are the same, so the delta is zero and the server time is the
		// server's now.
		return createFromDeviceEventTimestamp(deviceCurrentTime, deviceCurrentTime);
	}
	
	/**
	 * Only the device event time is hashed, matching equals; the getter also runs the legacy
	 * conversion.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (getDeviceEventTime().getTimestamp().getMillis() ^ (getDeviceEventTime().getTimestamp().getMillis() >>> 32));
		return result;
	}

	/**
	 * Two timestamps are equal when their device event times match, whatever their server times.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DaldatixDeviceTimestamp other = (DaldatixDeviceTimestamp) obj;
		if (!getDeviceEventTime().equals(other.getDeviceEventTime()))
			return false;
		return true;
	}
}
