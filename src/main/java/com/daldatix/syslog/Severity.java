package com.daldatix.syslog;

/**
 * Syslog severity codes (RFC 5424).
 */
public enum Severity {

	/**
	 * Numeric codes feed the priority value in Header, together with the facility.
	 */
	EMERGENCY(0), ALERT(1), CRITICAL(2), ERROR(3), WARNING(4), NOTICE(5), INFORMATIONAL(6), DEBUG(7);

	private int value;

	private Severity(int v) {
		value = v;
	}

	int getValue() {
		return value;
	}
}
