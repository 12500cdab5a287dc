/*
 * Joins header, structured data and an optional message text with spaces into one syslog line.
 */
package com.daldatix.syslog;

public class Message {
	private Header header;
	private StructuredData data;
	private String message;

	Message(Header h, StructuredData d, String m) {
		header = h;
		data = d;
		message = m;
	}

	@Override
	public String toString() {
		String result = header + " " + SyslogUtils.getNilvalue(data);
		// A null message is left out, with no trailing space.
		return (message == null)? result : result + ' ' + message;
	}
}
