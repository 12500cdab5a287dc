/*
 * Builds the header of an RFC 5424 syslog line: priority, version, timestamp, host name, app name,
 * process id and message id, separated by spaces, with null fields printed as "-". The host name
 * and process id are looked up once when the class loads and are shared by every header. The
 * timestamp is fixed when createHeader builds the header.
 */
package com.daldatix.syslog;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Header {
	private Facility facility;
	private Severity severity;
	private String version;
	private String hostname;
	private String appname;
	private String procid;
	private String msgid;
	/**
	 * Time of creation, so toString prints when the header was built, not when it is sent.
	 */
	private Date now;

	private static final String HOSTNAME = getHostname();
	private static final String PROCID = getProcid();

	private final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private final SimpleDateFormat TIMEFORMAT = new SimpleDateFormat("HH:mm:ss.SSS");
	private final SimpleDateFormat ZONEFORMAT = new SimpleDateFormat("ZZZZZ");

	private Header() {
		version = "1";
		now = new Date();
	}

	@Override
	public String toString() {
		// Priority is facility times 8 plus severity; for example LOCAL0 (16) with a severity
		// value of 3 gives <131>.
		return "<" + (facility.getValue() * 8 + severity.getValue()) + '>' + version + ' ' + getTimestamp() + ' ' +  SyslogUtils.getNilvalue(hostname) + ' ' + SyslogUtils.getNilvalue(appname) + ' '  + SyslogUtils.getNilvalue(procid) + ' ' + SyslogUtils.getNilvalue(msgid);
	}
	
	/**
	 * Synchronized because SimpleDateFormat instances are not thread-safe.
	 */
	private synchronized String getTimestamp() {
		String date = DATEFORMAT.format(now);
		String time = TIMEFORMAT.format(now);
		String zone = ZONEFORMAT.format(now);
		
		// ZZZZZ gives an offset such as +0200, which is split into +02 and 00 to print +02:00.
		return date + 'T' + time + zone.substring(0, 3) + ':' + zone.substring(3);
	}

	static Header createHeader(Facility facility, Severity severity, String appName, String msgid) {
		Header result = new Header();

		result.facility = facility;
		result.severity = severity;
		result.hostname = HOSTNAME;
		result.appname = appName;
		result.procid = PROCID;
		result.msgid = msgid;

		return result;
	}

	private static String getHostname() {
		try {
			// If the lookup fails the host is null and prints as "-".
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch(UnknownHostException uhe) {
			return null;
		}
	}
	
	private static String getProcid() {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		// Takes the text before the first "@" in the runtime name, so 12345@host gives 12345; with
		// no "@" the procid is null.
		Matcher matcher = Pattern.compile("^(.+?)@").matcher(name);
		if(matcher.find()) return matcher.group(1); 
		return null;
	}
}
