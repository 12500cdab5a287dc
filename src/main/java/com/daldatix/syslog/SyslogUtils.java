/*
 * Turns null values into the syslog nil value "-". The overload is chosen by the argument's static
 * type.
 */
package com.daldatix.syslog;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

class SyslogUtils {
	static String getNilvalue(String value) {
		return (value == null)? "-" : value;
	}
	
	static String getNilvalue(Object value) {
		return (value == null)? "-" : value.toString();
	}
	
	static String getNilvalue(Collection<?> value) {
		// Collections print "-" when empty and otherwise join their elements with no separator.
		return (value == null || value.isEmpty()) ? "-" : StringUtils.join(value, "");
	}
}
