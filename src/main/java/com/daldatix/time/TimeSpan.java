package com.daldatix.time;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Produces better readability for code that has to specify a time period.
 */
public class TimeSpan implements Serializable, Comparable<TimeSpan> {

    /**
     * Translate TimeSpan to a Joda-Duration.
     * 
     * @return a duration object.
     */
    public Duration toDuration() {
        return new Duration(this.toMilliseconds());
    }

    /**
     * TimeSpan representing zero time.
     */
    public static final TimeSpan ZERO_TIME = fromMilliseconds(0);

    /**
     * TimeSpan representing time that never ends.
     */
    public static final TimeSpan INFINITE = fromMilliseconds(Long.MAX_VALUE);

    private static final long serialVersionUID = -5500999959021124152L;

    public enum TimePeriod {
        /**
         * In ms: SECOND 1000, MINUTE 60,000, HOUR 3,600,000, DAY 86,400,000, WEEK 604,800,000.
         */
        MILLISECOND(1, "millisecond", "milliseconds"), SECOND(MILLISECOND.ms * 1000, "second", "seconds"), MINUTE(SECOND.ms * 60, "minute",
                "minutes"), HOUR(MINUTE.ms * 60, "hour", "hours"), DAY(HOUR.ms * 24, "day", "days"), WEEK(DAY.ms * 7, "week", "weeks");

        long ms;
        String singularName;
        String pluralName;

        private TimePeriod(long milliseconds, String singularName, String pluralName) {
            ms = milliseconds;
            this.singularName = singularName;
            this.pluralName = pluralName;
        }

        public long getMillisecondsInPeriod() {
            return ms;
        }

    };

    private static TimePeriod[] periodsBySize = TimePeriod.values();

    static {
        // sorted by ms size from small to big
        Arrays.sort(periodsBySize, new Comparator<TimePeriod>() {
            public int compare(TimePeriod o1, TimePeriod o2) {
                return Long.valueOf(o1.ms).compareTo(o2.ms);
            }
        });
    }

    long milliseconds;

    @JsonCreator
    public TimeSpan(long milliseconds) {
        // Negative spans are rejected. The factories multiply without checking for long overflow,
        // so a huge count may wrap before reaching this check.
        if (milliseconds < 0) {
            throw new IllegalArgumentException("milliseconds cannot be a negative number: " + milliseconds);
        }
        this.milliseconds = milliseconds;
    }

    @JsonValue
    public long toMilliseconds() {
        return milliseconds;
    }

    public long getTotalSeconds() {
        return toMilliseconds() / TimePeriod.SECOND.ms;
    }

    public long getTotalMinutes() {
        return toMilliseconds() / TimePeriod.MINUTE.ms;
    }

    public long getTotalHours() {
        return toMilliseconds() / TimePeriod.HOUR.ms;
    }

    public long getTotalDays() {
        return toMilliseconds() / TimePeriod.DAY.ms;
    }

    @Override
    public String toString() {
        // INFINITE has more hours than a Period can hold, so it is printed by name.
        return "TimeSpan [" + (milliseconds == Long.MAX_VALUE ? "INFINITE" : TimeUtils.prettyPrintHours(milliseconds)) + "]";
    }

    /**
     * Simple comparison to determine if one time span is greater than another.
     * 
     * @param otherTimeSpan
     *            - the other time span that is compared to this one.
     * @return {@code true} if this TimeSpan is greater in length than the parameter; {@code false} otherwise.
     */
    public boolean isGreaterThan(TimeSpan otherTimeSpan) {
        return this.toMilliseconds() > otherTimeSpan.toMilliseconds();
    }

    /**
     * Simple comparison to determine if one time span is greater than another.
     * 
     * @param milliseconds
     *            - the other time span that is compared to this one, expressed in milliseconds.
     * @return {@code true} if this TimeSpan is greater in length than the parameter; {@code false} otherwise.
     */
    public boolean isGreaterThan(long milliseconds) {
        return this.toMilliseconds() > milliseconds;
    }

    /**
     * @return the DateTime that is the end of this time span, counting time from the moment this method is called.
     */
    public DateTime getTimeInTimeSpanFromNow() {
        return DateTime.now().plus(milliseconds);
    }

    /**
     * @return the same as {@link #getTimeInTimeSpanFromNow()} but expressed in milliseconds.
     */
    public long getMillisInTimeSpanFromNow() {
        // An infinite span returns Long.MAX_VALUE itself, because adding the current time would
        // overflow.
        if (this.isInfiniteTimeSpan()) {
            return this.toMilliseconds();
        } else {
            return System.currentTimeMillis() + this.toMilliseconds();
        }
    }

    /**
     * @return a calendar object whose time is equal to the given time plus the current duration. For an infinite
     *         time span, ten years are added instead.
     */
    public Calendar addToCalendar(Calendar start) {
        Calendar result = (Calendar) start.clone();

        if (!isInfiniteTimeSpan()) {
            // Split into whole hours plus a remainder because Calendar.add takes an int. Example:
            // 5,400,000 ms gives 1 hour and 1,800,000 ms.
            int hours = (int) getTotalHours();
            int millisecondsInLastHour = (int) (toMilliseconds() - hours * TimePeriod.HOUR.ms);
            result.add(Calendar.HOUR, hours);
            result.add(Calendar.MILLISECOND, millisecondsInLastHour);
        } else {
            // An infinite span adds ten years instead.
            result.add(Calendar.YEAR, 10);
        }

        return result;
    }

    /**
     * @return a calendar object whose time is equal to the given time minus the current duration. For an infinite
     *         time span, ten years are added instead.
     */
    public Calendar subtractFromCalendar(Calendar start) {
        Calendar result = (Calendar) start.clone();

        if (!isInfiniteTimeSpan()) {
            int hours = (int) getTotalHours();
            int millisecondsInLastHour = (int) (toMilliseconds() - hours * TimePeriod.HOUR.ms);
            result.add(Calendar.HOUR, (-1) * hours);
            result.add(Calendar.MILLISECOND, (-1) * millisecondsInLastHour);
        } else {
            // As documented, an infinite span also adds ten years here rather than subtracting.
            result.add(Calendar.YEAR, 10);
        }

        return result;
    }

    public boolean isInfiniteTimeSpan() {
        return Long.MAX_VALUE == this.milliseconds;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        // Hashing and equals both go through double, so very large values that round to the same
        // double count as equal while compareTo still orders them.
        temp = Double.doubleToLongBits(milliseconds);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TimeSpan other = (TimeSpan) obj;
        return (Double.doubleToLongBits(milliseconds) == Double.doubleToLongBits(other.milliseconds));
    }

    public String toShortString() {
        if (0 == milliseconds) {
            return "0 ms";
        }

        // Zero digits after the point means only whole counts are accepted.
        int howManyDigitsAllowedAfterDecPoint = 0;
        double exponent = Math.pow(10, howManyDigitsAllowedAfterDecPoint);

        // Tries the largest period first and picks the first one that divides evenly. Example:
        // 7,200,000 gives "2 hours"; 90,000 is 1.5 minutes and falls through to "90 seconds".
        for (int i = periodsBySize.length - 1; i >= 0; --i) {

            Double valByPeriod = new Double(((double) milliseconds) / periodsBySize[i].ms);

            if (Math.floor(valByPeriod * exponent) == valByPeriod * exponent) {

                // Removing ".0" turns "2.0" into "2". Counts of ten million or more print in
                // Double's exponent form.
                return String.format("%s %s", valByPeriod.toString().replace(".0", ""), (1.0 == valByPeriod) ? periodsBySize[i].singularName
                        : periodsBySize[i].pluralName);

            }
        }

        // Only reached if no period divides evenly, which the 1 ms period rules out for positive
        // values.
        return "";

    }

    @Override
    public int compareTo(TimeSpan o) {
        if (this.milliseconds < o.milliseconds)
            return -1;
        if (this.milliseconds > o.milliseconds)
            return 1;
        return 0;
    }

    // ///////////// FACTORIES ////////////////

    /**
     * @param seconds
     *            - the number of seconds.
     * @return a {@code TimeSpan} object representing the given amount of seconds.
     */
    public static TimeSpan fromSeconds(long seconds) {
        return new TimeSpan(TimePeriod.SECOND.ms * seconds);
    }

    /**
     * @param minutes
     *            - the number of minutes.
     * @return a {@code TimeSpan} object representing the given amount of minutes.
     */
    public static TimeSpan fromMinutes(long minutes) {
        return new TimeSpan(TimePeriod.MINUTE.ms * minutes);
    }

    /**
     * @param hours
     *            - the number of hours.
     * @return a {@code TimeSpan} object representing the given amount of hours.
     */
    public static TimeSpan fromHours(long hours) {
        return new TimeSpan(TimePeriod.HOUR.ms * hours);
    }

    /**
     * @param days
     *            - the number of days.
     * @return a {@code TimeSpan} object representing the given amount of days.
     */
    public static TimeSpan fromDays(long days) {
        return new TimeSpan(TimePeriod.DAY.ms * days);
    }

    /**
     * @param ms
     *            - the number of milliseconds.
     * @return a {@code TimeSpan} object representing the given amount of milliseconds.
     */
    public static TimeSpan fromMilliseconds(long ms) {
        return new TimeSpan(ms);
    }

    /**
     * @return a time span representing the difference between the specified time points.
     * @throw IllegalArgumentException if startTime is after endTime.
     */
    public static TimeSpan getDifference(Calendar startTime, Calendar endTime) {
        // No explicit order check here: an end before the start gives a negative value, which the
        // constructor rejects with IllegalArgumentException.
        return fromMilliseconds(endTime.getTimeInMillis() - startTime.getTimeInMillis());
    }

    /**
     * @return a time span representing the difference between the specified time points.
     * @throw IllegalArgumentException if startTime is after endTime.
     */
    public static TimeSpan getDifference(DateTime startTime, DateTime endTime) {
        if (startTime.isAfter(endTime)) {
            throw new IllegalArgumentException("startTime " + startTime + " is after endTime " + endTime);
        }

        return fromMilliseconds(endTime.getMillis() - startTime.getMillis());
    }

    /**
     * @return the value returned from {@link TimeSpan#getDifference(Calendar, Calendar)} unless Calendar start is after
     *         end Calendar, in which case a ZERO_TIME value will be returned.
     */
    public static TimeSpan safelyGetDifference(Calendar startTime, Calendar endTime) {
        // Equal times fall through to getDifference and give zero.
        if (startTime.after(endTime)) {
            return fromMilliseconds(0);
        } else {
            return TimeSpan.getDifference(startTime, endTime);
        }
    }

    /**
     * @return a time span from the current time to the specified time. Return a {@link TimeSpan}
     *         representing zero time if the parameter is before the current time.
     */
    public static TimeSpan safelyGetDifferenceFromNow(Calendar endTime) {
        long currentTime = System.currentTimeMillis();
        if (currentTime > endTime.getTimeInMillis()) {
            return fromMilliseconds(0);
        } else {
            return fromMilliseconds(endTime.getTimeInMillis() - currentTime);
        }
    }

    /**
     * @return a time span from the specified time to its equivalent from the current time. Return a {@link TimeSpan}
     *         representing an amount of time equal to the difference between current time and specified time.
     */
    public static TimeSpan safelyGetAbsoluteDifferenceFromNow(Calendar time) {
        // The absolute value makes past and future times give the same span.
        return fromMilliseconds(Math.abs(System.currentTimeMillis() - time.getTimeInMillis()));
    }

    /**
     * @return a time span from the specified time to its equivalent from the current time. Return a {@link TimeSpan}
     *         representing an amount of time equal to the difference between current time and specified time.
     */
    public static TimeSpan safelyGetAbsoluteDifferenceFromNow(DateTime time) {
        return fromMilliseconds(Math.abs(System.currentTimeMillis() - time.getMillis()));
    }

    /**
     * @return a time span representing an unending time span.
     */
    public static TimeSpan getInfiniteTimeSpan() {
        return fromMilliseconds(Long.MAX_VALUE);
    }
    
    /**
     * Retrieve the current number of milliseconds as an integer.
     * WARNING: Only use this if you know the number of milliseconds represents falls in the integer range
     * 
     * @return milliseconds casted to an integer
     */
    public int safelyGetMillisAsInteger() {
        // Spans are never negative, so in practice only the upper bound can trip.
        if (milliseconds < Integer.MIN_VALUE || milliseconds > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(milliseconds + " cannot be cast to int without changing its value.");
        }
        
        return (int)milliseconds;
    }

}
