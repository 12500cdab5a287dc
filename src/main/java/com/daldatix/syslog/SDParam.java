package com.daldatix.syslog;

/**
 * One parameter of a structured data element, written as name="value".
 */
public class SDParam {
	private String name;
	private String value;

	public SDParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		// RFC 5424 requires '"', '\' and ']' in a value to be escaped with a backslash.
		return name + "=\"" + value.replaceAll("([\"\\\\\\]])", "\\\\$1") + '"';
	}
}
