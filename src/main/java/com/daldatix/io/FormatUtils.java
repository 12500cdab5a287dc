package com.daldatix.io;

public class FormatUtils {
	public static String formatDoubleAsPercents(double doubleValue, int round) {
		// Bounds the precision placed into the format string; 0 through 10 digits only.
		if (round < 0 || round > 10) {
			throw new IllegalArgumentException();
		}
		
		final String fmt = "%." + round + "f";
		// Uses the default locale, so the decimal separator may be a comma; example, 12.345 with
		// round 2 gives "12.35 %" or "12,35 %".
		return String.format(fmt, doubleValue) + " %";
	}
	
	/**
	 * Default rounds to 2 digits after the decimal point.
	 * @return Formatted as X.XX %.
	 */
	public static String formatDoubleAsPercents(double doubleValue) {
		return formatDoubleAsPercents(doubleValue, 2);
	}
}
