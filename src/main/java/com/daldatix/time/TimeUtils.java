package com.daldatix.time;

import java.util.Calendar;
import java.util.Formatter;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormat;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Helpers for formatting, parsing and sleeping with times and durations.
 */
public class TimeUtils {

  /**
   * Lazily created by the millis overload and shared by all callers; every use must hold its
   * monitor, since Calendar is mutable.
   */
  private static Calendar calForGetCalendarString;

    // Instances are thread-safe, so there is no need to lock objects while
    // using them.
    private static DateTimeFormatter MONTH_DAY_YEAR_FORMAT = DateTimeFormat.forPattern("MMM dd YYYY");
    /**
     * Unlike the Calendar overload, this prints no seconds.
     */
    private static DateTimeFormatter MONTH_DAY_HOUR_MINUTE_YEAR_TIMEZONE_FORMAT = DateTimeFormat.forPattern("MMM dd HH:mm YYYY zzz");

  private static BaseSafeSleep safeSleeper;

  /**
   * A time of exactly 00:00:00 prints only month, day and year; any other time adds HH:mm:ss and
   * the zone short name.
   */
  public static String getCalendarString(Calendar cal) {
    String retval;
    // The Formatter is never closed; it only appends to an in-memory StringBuilder.
    final Formatter formatter = new Formatter();
    if (0 == cal.get(Calendar.HOUR_OF_DAY) && 0 == cal.get(Calendar.MINUTE) && 0 == cal.get(Calendar.SECOND)) {
      retval = formatter.format("%tb %td %tY", cal, cal, cal).out().toString();
    } else {
      retval = formatter.format("%tb %td %tT %tY %tZ", cal, cal, cal, cal, cal).out().toString();
    }
    return retval;
  }

    /**
     * Same midnight rule as the Calendar overload, but the non-midnight form omits seconds.
     */
    public static String getCalendarString(DateTime dt) {
        String retval;
        if (0 == dt.getHourOfDay() && 0 == dt.getMinuteOfHour() && 0 == dt.getSecondOfMinute()) {
            retval = MONTH_DAY_YEAR_FORMAT.print(dt);
        } else {
            retval = MONTH_DAY_HOUR_MINUTE_YEAR_TIMEZONE_FORMAT.print(dt);
        }
        return retval;
    }

    /**
     * Reuses one Calendar instead of allocating per call, so the set and format steps must stay
     * inside the same synchronized block.
     */
    public static synchronized String getCalendarString(final long millis) {

		// The method holds the class lock, so only one Calendar is ever created and locked.
		if (null == calForGetCalendarString) {
			calForGetCalendarString = Calendar.getInstance();
		}

		// Without the lock, another thread could move the time between setTimeInMillis and
		// formatting.
		synchronized (calForGetCalendarString) {
			calForGetCalendarString.setTimeInMillis(millis);
			return getCalendarString(calForGetCalendarString);
		}
	}

  /**
   * This methods updates the given Calendar object to now in milliseconds.
   * @param cal the calendar to update; a new one is returned when null
   * @return the updated calendar
   */
  public static Calendar updateCalendarToNow(final Calendar cal) {
    if (null == cal) {
      return Calendar.getInstance();
    }
    cal.setTimeInMillis(System.currentTimeMillis());
    return cal;
  }

  /**
   * Never sleeps less than millis; the actual wait is rounded up to a multiple of 10 ms.
   */
  public static void safeSleep(long millis) throws InterruptedException {
    getSafeSleeper().safeSleep(millis);
  }

  private static abstract class BaseSafeSleep {
    abstract void safeSleep(long millis) throws InterruptedException;
  }

  /**
   * An implementation of the BaseSafeSleep class that rounds the requested sleep time
   * up to the next multiple of 10 milliseconds.
   */
  private static class StandardSafeSleepImpl extends BaseSafeSleep {
    /**
     * Sleeps for the closest multiple of 10 milliseconds greater than or equal to millis.
     * @param millis the minimum number of milliseconds required to advance the calling thread's sleep time.
     * @throws InterruptedException
     */
    @Override
    void safeSleep(final long millis) throws InterruptedException {
      if (millis % 10 == 0) {
        Thread.sleep(millis);
      } else {
        // Example: 23 ms becomes 23 + (10 - 3) = 30 ms.
        Thread.sleep(millis + (10 - (millis % 10)));
      }
    }
  }

  /**
   * Returns a new sleeper on every call; the safeSleeper field is not used.
   */
  private static BaseSafeSleep getSafeSleeper() {
    return new StandardSafeSleepImpl();
  }

  /**
   * Converts to milliseconds and applies the same rounding up to 10 ms.
   */
  public static void safeSleep(TimeSpan time) throws InterruptedException {
    TimeUtils.safeSleep(time.toMilliseconds());
  }

  /**
   * Accepts "H:mm", "+HH:mm" or "-HH:mm"; a missing sign means positive. Example: "5:30" becomes
   * "+05:30". Empty input throws StringIndexOutOfBoundsException and input without ':' throws
   * ArrayIndexOutOfBoundsException.
   */
  public static DateTimeZone parseDateTimeZone(String offset) {
    StringBuilder newOffset = new StringBuilder();
    if(offset.charAt(0) == '-') {
      newOffset.append('-');
    } else {
      newOffset.append('+');
    }
    String[] parts = null;
    if (offset.charAt(0) == '-' || offset.charAt(0) == '+') {
      parts = offset.substring(1).split(":");
    } else {
      parts = offset.split(":");
    }
    // Only a single-digit hour or minute is padded; longer parts pass through unchanged.
    newOffset.append(StringUtils.leftPad(parts[0], 2, '0'));
    newOffset.append(':');
    newOffset.append(StringUtils.leftPad(parts[1], 2, '0'));

    DateTimeZone timeZone;
    // Zero offset maps to the UTC constant so that callers get one shared zone instance.
    if("+00:00".equals(newOffset.toString())) {
      timeZone = DateTimeZone.UTC;
    } else {
      timeZone = DateTimeZone.forID(newOffset.toString());
    }

    return timeZone;
  }
  /**
   * Helper method to create a DateTime from now() + period
   *
   * @param period the period to add to the current time
   * @return the current time plus the given period
   */
  public static DateTime fromNow(Period period) {
    DateTime retval = new DateTime();
    retval = retval.plus(period);
    return retval;
  }

  /**
   * This method receives a timestamp in milliseconds (i.e. duration in milliseconds) and outputs a
   * prettier representation of the same date.
   * The Joda Time API is used throughout the implementation.
   *
   * An example output for an input of 111111111 would be: 1d6h51m51s
   *
   * @param millis a positive long representing a duration in milliseconds.
   * @return A string representation of the input in a prettier format.
   */
    public static String prettyPrintTimestamp(final long millis) {
        // Zero prints as an empty string because no field is forced to print.
        if (millis < 0)
            throw new IllegalArgumentException("millis is a negative number: " + millis);
        // Adjust long into a Duration
        final Duration duration = new Duration(millis);

        // Create a Period formatter (for the Duration.toPeriod() method)
        final PeriodFormatter formatter = new PeriodFormatterBuilder()
                .appendDays().appendSuffix("d")
                .appendHours().appendSuffix("h")
                .appendMinutes().appendSuffix("m")
                .appendSeconds().appendSuffix("s")
                .toFormatter();
        // The dayTime type with UTC chronology keeps hours below 24 and folds the rest into days,
        // so 111111111 becomes 1d6h51m51s; milliseconds are dropped.
        return formatter.print(duration.toPeriod(PeriodType.dayTime(), ISOChronology.getInstanceUTC()));
    }

    public static String prettyPrintTimestampReadable(final long millis) {
        if (millis < 0)
            throw new IllegalArgumentException("millis is a negative number: " + millis);
        long newMillis = millis;
        // we want to make sure that the time printed is very basic:
        // durations below one second are printed as one second
        if (millis < 1000) {
            // Keeps output from being empty; 0 and 999 ms both print "1 Second".
            newMillis = 1000;
        }

        // Adjust long into a Duration
        final Duration duration = new Duration(newMillis);

        // Create a Period formatter (for the Duration.toPeriod() method)
        final PeriodFormatter formatter = new PeriodFormatterBuilder()
            .appendDays().appendSuffix(" Day", " Days").appendSeparator(", ")
            .appendHours().appendSuffix(" Hour", " Hours").appendSeparator(", ")
            .appendMinutes().appendSuffix(" Minute", " Minutes").appendSeparator(", ")
            .appendSeconds().appendSuffix(" Second", " Seconds").appendSeparator(", ")
            .toFormatter();
        // Plural suffixes depend on the value, e.g. 90061000 prints "1 Day, 1 Hour, 1 Minute, 1
        // Second".
        return formatter.print(duration.toPeriod(PeriodType.dayTime(), ISOChronology.getInstanceUTC()));
    }

    public static String prettyPrintPeriod(Period period) {
        if (null == period) {
            throw new IllegalArgumentException("period argument is null");
        }
        // Uses Joda's default English words.
        return period.toString(PeriodFormat.getDefault());

    }

    /**
     * Zero is kept as zero, so it prints as zeroed fields instead of being raised to one second.
     */
    public static String prettyPrintHours(final long millis) {
        if (millis < 0)
            throw new IllegalArgumentException("millis is a negative number: " + millis);

        long newMillis = millis;
        // we want to make sure that the time printed is very basic:
        // positive durations below one second are printed as one second
        if (millis > 0 && millis < 1000) {
            newMillis = 1000;
        } else if (millis == 0) {
            // This branch leaves newMillis unchanged.
            newMillis = 0;
        }

        // Adjust long into a Duration
        final Duration duration = new Duration(newMillis);

        // Create a Period formatter (for the Duration.toPeriod() method)
        final PeriodFormatter formatter = new PeriodFormatterBuilder()
            .appendDays().appendSuffix(" Day", " Days").appendSeparator(", ")
            .printZeroIfSupported().minimumPrintedDigits(2)
            .appendHours().appendSeparator(":")
            .appendMinutes().appendSeparator(":")
            .appendSeconds().appendSeparator(":")
            .toFormatter();
        // From hours on, fields print zero-padded to two digits, e.g. 3723000 prints "01:02:03"
        // and one day prints "1 Day, 00:00:00".
        return formatter.print(duration.toPeriod(PeriodType.dayTime(), ISOChronology.getInstanceUTC()));
    }
}
