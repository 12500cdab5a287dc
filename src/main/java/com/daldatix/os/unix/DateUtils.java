/*
 * Converts Unix command output text into points in time and durations. stringToCalendar tries a
 * time of day, then a weekday with hour, then a ddMMMyy date. It fills unparsed fields from the
 * reference time and steps the result to the latest matching time not after it. Idle strings are
 * parsed per OS by trying regular expressions in order through getTimespan, and stringToTimeSpan
 * turns a null result into a ParseException. Each shared SimpleDateFormat is locked during a parse
 * because the class keeps mutable state.
 */
package com.daldatix.os.unix;

import com.daldatix.GenericUtils;
import com.daldatix.text.DaldatixMatcher;
import com.daldatix.time.TimeSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class DateUtils {

	private static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("ddMMMyy", Locale.US);
	private static final SimpleDateFormat[] DAY_OF_WEEK_FORMATS = { new SimpleDateFormat("EEEhhaa", Locale.US),
			new SimpleDateFormat("EEEHH", Locale.US) };
	/**
	 * Order matters: parse(String) may stop before the end of the text, so "HH:mm" tried first
	 * would accept "10:30PM" and drop the PM.
	 */
	private static final SimpleDateFormat[] HOUR_FORMATS = { new SimpleDateFormat("hh:mmaa", Locale.US),
			new SimpleDateFormat("HH:mm", Locale.US) };

	private DateUtils() {
	}

	/**
	 * Example with now at 09:00 on day D: "10:30" gives D 10:30 with seconds cleared, which is
	 * after now, so one day is subtracted to give D-1 10:30. Weekdays step by 7 days and ddMMMyy
	 * dates by 100 years.
	 */
	public static Calendar stringToCalendar(String date, Calendar now) throws ParseException {
		try {
			final Calendar trialCal = adjustFields(parseDate(date, HOUR_FORMATS), now, new int[] { Calendar.HOUR_OF_DAY,
					Calendar.MINUTE }, Calendar.MINUTE);
			return makeBeforeNow(trialCal, now, Calendar.DAY_OF_MONTH, 1);
		} catch (ParseException pe1) {
			try {
				final Calendar trialCal = adjustFields(parseDate(date, DAY_OF_WEEK_FORMATS), now, new int[] {
						Calendar.DAY_OF_WEEK, Calendar.HOUR_OF_DAY }, Calendar.HOUR_OF_DAY);
				return makeBeforeNow(trialCal, now, Calendar.DAY_OF_MONTH, 7);
			} catch (ParseException pe2) {
				synchronized (YEAR_FORMAT) {
					return makeBeforeNow(YEAR_FORMAT.parse(date), now, Calendar.YEAR, 100);
				}
			}
		}

	}

	public static TimeSpan stringToTimeSpan(final String timeSpan) throws ParseException {
		return stringToTimeSpan(timeSpan, OS.Linux);
	}

	public static TimeSpan stringToTimeSpan(final String timeSpan, final OS os) throws ParseException {
		TimeSpan result = os.parseIdle(timeSpan);

		if (result == null) {
			throw new ParseException("Can not parse input", 0);
		} else {
			return result;
		}
	}

	/**
	 * The pattern must match the whole input; group i+1 is scaled by msInGroup[i] and summed, so
	 * "3.25s" gives 3*1000 + 25*10 = 3250 ms. Returning null on no match lets callers try the next
	 * pattern.
	 */
	private static TimeSpan getTimespan(String pattern, String input, Long... msInGroup) {
		final DaldatixMatcher matcher = new DaldatixMatcher(Pattern.compile(pattern), input);
		if (matcher.matches()) {
			long result = 0;
			for (int i = 0; i < msInGroup.length; i++) {
				result += Long.parseLong(matcher.group(i + 1)) * msInGroup[i];
			}
			return TimeSpan.fromMilliseconds(result);
		} else {
			return null;
		}
	}

	/**
	 * Moves forward while before now, then back while after now, ending at or before now and less
	 * than one step earlier; the sign of shift is ignored and the passed Calendar is changed in
	 * place.
	 */
	private static Calendar makeBeforeNow(Calendar date, Calendar now, int field, int shift) {
		shift = shift < 0 ? -shift : shift;

		while (date.before(now)) {
			date.add(field, shift);
		}

		while (date.after(now)) {
			date.add(field, -shift);
		}

		return date;
	}

	private static Calendar makeBeforeNow(Date date, Calendar now, int field, int shift) {
		return makeBeforeNow(toCalendar(date), now, field, shift);
	}

	private static Calendar toCalendar(final Date date) {
		final Calendar result = Calendar.getInstance();
		result.setTime(date);
		return result;
	}

	private static Date parseDate(final String date, final SimpleDateFormat[] formats) throws ParseException {
		for (SimpleDateFormat format : formats) {
			try {
				synchronized (format) {
					return format.parse(date);
				}
			} catch (ParseException e) {
				// try the next format
			}
		}

		throw new ParseException("Can not parse date and time", 0);
	}

	/**
	 * Copying into a clone of now keeps now's values in the unlisted fields, and truncate then
	 * clears every smaller field. The commons-lang class is fully qualified because its simple
	 * name matches this class.
	 */
	private static Calendar adjustFields(final Date date, final Calendar now, int[] fields, int truncate) {
		final Calendar result = (Calendar) now.clone();
		final Calendar set = toCalendar(date);

		for (final int field : fields) {
			result.set(field, set.get(field));
		}
		return org.apache.commons.lang.time.DateUtils.truncate(result, truncate);
	}

	/**
	 * FreeBSD format:
	 * <ul>
	 * <li><span valign='middle'>- (no idle)</span>
	 * <li><span valign='middle'>X (minutes)</span>
	 * <li><span valign='middle'>X:Y  (hours:minutes)</span>
	 * <li><span valign='middle'>Xday[s]</span>
	 * </ul>
	 * Linux format:
	 * <ul>
	 * <li><span valign='middle'>X.Ys (seconds.hundredths)</span>
	 * <li><span valign='middle'>Xs (seconds)</span>
	 * <li><span valign='middle'>X:Y (minutes:seconds)</span>
	 * <li><span valign='middle'>X:Ym (hours:minutes)</span>
	 * <li><span valign='middle'>Xdays</span>
	 * </ul>
	 */
	public enum OS {
		Linux {
			@Override
			public TimeSpan parseIdle(final String timeSpan) {
				TimeSpan result = getTimespan("(\\d+)\\.(\\d{2})s", timeSpan, 1000L, 10L);
				if (result != null) {
					return result;
				} else {
					result = getTimespan("(\\d+)s", timeSpan, 1000L);
					if (result != null) {
						return result;
					} else {
						result = getTimespan("(\\d+):(\\d{2})", timeSpan, 60000L, 1000L);
						if (result != null) {
							return result;
						} else {
							result = getTimespan("(\\d+):(\\d{2})m", timeSpan, 3600000L, 60000L);
							if (result != null) {
								return result;
							} else {
								return getTimespan("(\\d+)days", timeSpan, 24*3600000L);
							}
						}
					}
				}
			}
		},
		FreeBSD {
			@Override
			public TimeSpan parseIdle(final String timeSpan) {
				if (GenericUtils.equals("-", timeSpan)) {
					return TimeSpan.ZERO_TIME;
				} else {
					TimeSpan result = getTimespan("(\\d+)", timeSpan, 60000L);
					if (result != null) {
						return result;
					} else {
						result = getTimespan("(\\d+):(\\d{2})", timeSpan, 3600000L, 60000L);
						if (result != null) {
							return result;
						} else {
							return getTimespan("(\\d+)days?", timeSpan, 24*3600000L);
						}
					}
				}
			}
		};

		abstract TimeSpan parseIdle(final String timeSpan);
	}

}
