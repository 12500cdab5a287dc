package com.daldatix.server.sensor.models.managementprocess.alerts.dto;

/**
 * alert type
 */
public enum AlertType {
	/**
	 * Each constant has a uid equal to its own name, a display name and a description. Unlike
	 * AlertSeverity, this enum does not implement DaldatixEnum.
	 */
	UNAUTOREMEDIATABLE_ISSUE(
			"UNAUTOREMEDIATABLE_ISSUE",
			"Unautoremediatable_Issue",
			"The issue cannot be automatically remediated. The user is asked to do so manually."),

	// Alerts are triggered by incorrect configurations.
	INCORRECT_SYSTEM_CONFIGURATION(
			"INCORRECT_SYSTEM_CONFIGURATION",
			"Incorrect System Configuration",
			"The configuration of the daldatix system is incorrect or is missing several values."),

	INFORMATIONAL(
			"INFORMATIONAL",
			"Informational Alert",
			"The daldatix system has alerted regarding a matter which is not considered an issue.");

	private String uid;
	private String friendlyName;
	private String description;

	AlertType(String uid, String friendlyName, String description) {
		this.uid = uid;
		this.friendlyName = friendlyName;
		this.description = description;
	}

	public String getUid() {
		return uid;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getDescription() {
		return description;
	}

}
