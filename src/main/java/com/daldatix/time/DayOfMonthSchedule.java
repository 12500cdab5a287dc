/*
 * Computes the next and previous instants of a monthly wall-clock time in the JVM default time
 * zone. Both methods start from this month's occurrence built by getDateTime and step one month
 * forward or back when it lies on the wrong side of now, with inMonth clamping the day to the
 * target month's length. Each call reads the current clock, and the three fields are the only
 * state.
 */
package com.daldatix.time;

import java.time.YearMonth;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Occurrence at a specific time on a specific day of month.
 */
public class DayOfMonthSchedule implements Schedule {

    final int hourOfDay; // 0-23
    final int minuteOfHour; // 0-59
    final int dayOfMonth; // 1-31

    public DayOfMonthSchedule(int hourOfDay, int minuteOfHour, int dayOfMonth) {
        this.hourOfDay = hourOfDay;
        this.minuteOfHour = minuteOfHour;
        this.dayOfMonth = dayOfMonth;
    }

    public int getHourOfDay() {
        return this.hourOfDay;
    }

    public int getMinuteOfHour() {
        return this.minuteOfHour;
    }

    public int getDayOfMonth() {
        return this.dayOfMonth;
    }

    @Override
    public long getNextSchedule() {
        DateTime now = new DateTime();
        DateTime then = getDateTime();
        // If this month's occurrence is not after now, it moves one month ahead, clamped to that
        // month's end, so Jan 31 gives Feb 28 or 29 and a clamped Nov 30 gives Dec 31.
        return then.isAfter(now) ? then.getMillis() : inMonth(then.plusMonths(1)).getMillis();
    }

    @Override
    public long getPrevSchedule() {
        DateTime now = new DateTime();
        DateTime then = getDateTime();
        return !then.isAfter(now) ? then.getMillis() : inMonth(then.minusMonths(1)).getMillis();
    }

    /**
     * Joda's plusMonths and minusMonths may already have shortened the day, so the configured day
     * is set again and capped at the month's maximum.
     */
    private DateTime inMonth(DateTime dateTime) {
        return dateTime.withDayOfMonth(Math.min(dayOfMonth, dateTime.dayOfMonth().getMaximumValue()));
    }

    /**
     * The day is capped at this month's length, so day 31 in April gives April 30. The wall-clock
     * time is first built in UTC, and getMillisKeepLocal then shifts it so the same clock reading
     * holds in the default zone.
     */
    private DateTime getDateTime() {
        YearMonth yearMonth = YearMonth.now();
        int daysInMonth = yearMonth.lengthOfMonth();

        LocalDate localDate = new LocalDate().withDayOfMonth(Math.min(dayOfMonth, daysInMonth));
        LocalTime localTime = new LocalTime().withHourOfDay(hourOfDay).withMinuteOfHour(minuteOfHour).withSecondOfMinute(0).withMillisOfSecond(0);

        DateTime dateTime = localDate.toDateTime(localTime, DateTimeZone.UTC);

        return new DateTime(DateTimeZone.UTC.getMillisKeepLocal(DateTimeZone.getDefault(), dateTime.getMillis()));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + dayOfMonth;
        result = prime * result + hourOfDay;
        result = prime * result + minuteOfHour;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DayOfMonthSchedule other = (DayOfMonthSchedule) obj;
        if (dayOfMonth != other.dayOfMonth) {
            return false;
        }
        if (hourOfDay != other.hourOfDay) {
            return false;
        }
        if (minuteOfHour != other.minuteOfHour) {
            return false;
        }
        return true;
    }

}
