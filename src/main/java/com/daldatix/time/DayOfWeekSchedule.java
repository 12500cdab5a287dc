/*
 * Computes the next and previous instants of a weekly wall-clock time in the JVM default time
 * zone. Both methods build today's occurrence with getScheduleDateTime and map the enum to a Joda
 * weekday number from Monday = 1 to Sunday = 7. They compare that number with today's weekday and
 * shift by whole days. Each call reads the current clock, and the three fields are the only state.
 */
package com.daldatix.time;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Occurs at a given time on a given day of the week.
 */
public class DayOfWeekSchedule implements Schedule {

    public enum Day {
        SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
    }

    final int hourOfDay; // 0-23
    final int minuteOfHour; // 0-59
    final Day dayOfWeek;

    public DayOfWeekSchedule(int hourOfDay, int minuteOfHour, Day dayOfWeek) {
        this.hourOfDay = hourOfDay;
        this.minuteOfHour = minuteOfHour;
        this.dayOfWeek = dayOfWeek;
    }

    public int getHourOfDay() {
        return this.hourOfDay;
    }

    public int getMinuteOfHour() {
        return this.minuteOfHour;
    }

    public Day getDayOfWeek() {
        return dayOfWeek;
    }

    @Override
    public long getPrevSchedule() {
        // now and the built occurrence both use the default zone, so the weekday numbers compared
        // below refer to the same calendar.
        DateTime now = DateTime.now();
        DateTime then = getScheduleDateTime();
        int dayToday = now.getDayOfWeek();
        int desiredNextDay = getDesiredNextDay();
        // On the target weekday, today's occurrence counts as previous if it is not after now.
        // Otherwise the previous one is a week earlier.
        if (desiredNextDay == dayToday) {
            if (then.isBefore(now.getMillis()) || then.isEqual(now.getMillis())) {
                return then.getMillis();
            } else if (then.isAfter(now.getMillis())) {
                return then.minusDays(7).getMillis();
            }
        }
        // Example: today Wednesday (3) and target Monday (1) go back 2 days.
        if (desiredNextDay < dayToday) {
            DateTime prev = then.minusDays(dayToday - desiredNextDay);
            return prev.getMillis();
        }
        // Here the target weekday comes later in the Joda week. Example: today Wednesday (3) and
        // target Friday (5) go back 7 - 2 = 5 days, to last Friday.
        DateTime prev = then.minusDays(7 - (desiredNextDay - dayToday));
        return prev.getMillis();
    }

    /**
     * Takes today's date in the default zone with the configured hour and minute, and zeroes the
     * seconds and milliseconds. The UTC build followed by getMillisKeepLocal keeps the same
     * wall-clock reading in the default zone.
     */
    private DateTime getScheduleDateTime() {
        LocalDate localDate = new LocalDate();
        LocalTime localTime = new LocalTime().withHourOfDay(hourOfDay).withMinuteOfHour(minuteOfHour).withSecondOfMinute(0).withMillisOfSecond(0);
        DateTime dateTime = localDate.toDateTime(localTime, DateTimeZone.UTC);
        return new DateTime(DateTimeZone.UTC.getMillisKeepLocal(DateTimeZone.getDefault(), dateTime.getMillis()));
    }

    @Override
    public long getNextSchedule() {
        DateTime now = DateTime.now();
        DateTime then = getScheduleDateTime();

        int dayToday = now.getDayOfWeek();
        int desiredNextDay = getDesiredNextDay();

        // The same weekday is pushed a full week ahead only when today's time is not after now.
        // Example: today Wednesday (3) and desired Monday (1) gives 8, so 5 days ahead.
        if (desiredNextDay < dayToday || (desiredNextDay == dayToday && !then.isAfter(now))) {
            desiredNextDay += 7;
        }

        // The day count is always from 1 to 7, or 0 when today's occurrence is still ahead.
        // Example: today Friday (5) and target Tuesday (2) become 9, so the result is 4 days
        // ahead.
        DateTime next = then.plusDays(desiredNextDay - dayToday);
        return next.getMillis();
    }

    private int getDesiredNextDay() {
        // A switch on a null dayOfWeek throws NullPointerException. The initial 0 is returned only
        // through the default branch.
        int desiredNextDay = 0;
        // Maps the enum to Joda's day-of-week numbers (Monday = 1 ... Sunday = 7).
        switch (dayOfWeek) {
        case SUNDAY:
            desiredNextDay = DateTimeConstants.SUNDAY;
            break;
        case MONDAY:
            desiredNextDay = DateTimeConstants.MONDAY;
            break;
        case TUESDAY:
            desiredNextDay = DateTimeConstants.TUESDAY;
            break;
        case WEDNESDAY:
            desiredNextDay = DateTimeConstants.WEDNESDAY;
            break;
        case THURSDAY:
            desiredNextDay = DateTimeConstants.THURSDAY;
            break;
        case FRIDAY:
            desiredNextDay = DateTimeConstants.FRIDAY;
            break;
        case SATURDAY:
            desiredNextDay = DateTimeConstants.SATURDAY;
            break;
        default: // Shouldn't get here.
            break;
        }
        return desiredNextDay;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null dayOfWeek hashes as 0, in line with equals comparing the enum by identity.
        result = prime * result + ((dayOfWeek == null) ? 0 : dayOfWeek.hashCode());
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
        DayOfWeekSchedule other = (DayOfWeekSchedule) obj;
        if (dayOfWeek != other.dayOfWeek) {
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
