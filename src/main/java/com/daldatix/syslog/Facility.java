/*
 * Syslog facilities with their numeric codes; Header multiplies the code by 8 and adds the
 * severity to form the priority.
 */
package com.daldatix.syslog;

/**
 * Syslog facility codes.
 */
public enum Facility  {

	KERNEL(0), USER(1), MAIL(2), SYSTEM(3), SECURITY1(4), SYSLOG(5), PRINTER(6), NEWS(7), UUCP(8), CLOCK1(9), SECURITY2(10), FTP(11), NTP(12), LOGAUDIT(13), LOGALERT(14), CLOCK2(15), LOCAL0(16), LOCAL1(17), LOCAL2(18), LOCAL3(19), LOCAL4(20), LOCAL5(21), LOCAL6(22), LOCAL7(23);

	private int value;

	private Facility(int v) {
		value = v;
	}

	int getValue() {
		return value;
	}
}
