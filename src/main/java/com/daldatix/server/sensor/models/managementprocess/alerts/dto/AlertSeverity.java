/*
 * Four alert severities, each with a uid, a display name, a description and a numeric priority. A
 * lower number means more severe: CRITICAL is 0 and INFO is 3.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts.dto;

import com.daldatix.objects.DaldatixEnum;

/**
 * alert severity
 */
public enum AlertSeverity implements DaldatixEnum {
	INFO("INFO", "Info", "Informational alert.", 3),
	WARN("WARN", "Warn", "Warning alert.", 2),
	ERROR("ERROR", "Error", "Error alert.", 1),
	CRITICAL("CRITICAL", "Critical", "Critical alert.", 0);
	
	private String uid;
	private String friendlyName;
	private String description;
	private int priority;

	AlertSeverity(String uid, String friendlyName, String description, int priority) {
		this.uid = uid;
		this.friendlyName = friendlyName;
		this.description = description;
		this.priority = priority;
	}
	
	@Override
	public String getUid() {
		return uid;
	}

	@Override
	public String getFriendlyName() {
		return friendlyName;
	}

	@Override
	public String getDescription() {
		return description;
	}
	
	public int getPriority() {
		return priority;
	}
	
	/**
	 * Inverse of getPriority: toSeverity(2) gives WARN, whose priority is 2. Any number outside 0
	 * to 3, such as 4 or -1, throws a RuntimeException naming the value.
	 */
	public static AlertSeverity toSeverity(int severity) {
		switch(severity) {
		case 0:
			return CRITICAL;
		case 1:
			return ERROR;
		case 2:
			return WARN;
		case 3:
			return INFO;
		default:
			throw new RuntimeException(String.format("Severity '%d' value is not defined.", severity));
		}
	}
}
