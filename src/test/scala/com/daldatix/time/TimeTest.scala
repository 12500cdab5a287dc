package com.daldatix.time

import java.text.SimpleDateFormat
import java.util.Calendar

import com.daldatix.os.unix.DateUtils
import org.joda.time.{DateTime, DateTimeUtils}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TimeTest {
  @Test def timeSpanText(): Unit = {
    assertEquals("90 minutes", TimeSpan.fromMinutes(90).toShortString)
    assertEquals("90 seconds", TimeSpan.fromSeconds(90).toShortString)
    assertEquals("TimeSpan [INFINITE]", TimeSpan.INFINITE.toString)
    assertEquals(5400000L, TimeSpan.fromHours(1).toDuration.plus(1800000L).getMillis)
  }

  @Test def schedulesFindNextAndPrevious(): Unit = {
    val soon = DateTime.now.plusMinutes(30).withSecondOfMinute(0).withMillisOfSecond(0)
    val day = DayOfWeekSchedule.Day.values()(soon.getDayOfWeek % 7) // SUNDAY first
    val weekly = new DayOfWeekSchedule(soon.getHourOfDay, soon.getMinuteOfHour, day)
    assertEquals(soon.getMillis, weekly.getNextSchedule) // later today, not next week
    assertEquals(soon.minusDays(7).getMillis, weekly.getPrevSchedule)

    val monthly = new DayOfMonthSchedule(soon.getHourOfDay, soon.getMinuteOfHour, soon.getDayOfMonth)
    val next = new DateTime(monthly.getNextSchedule)
    assertTrue(next.isAfterNow && next.isBefore(soon.plusDays(32)))
    assertTrue(new DateTime(monthly.getPrevSchedule).isBeforeNow)
  }

  @Test def monthlyPreviousExactlyAtTheScheduledMinute(): Unit = {
    val at = DateTime.now.withSecondOfMinute(0).withMillisOfSecond(0)
    DateTimeUtils.setCurrentMillisFixed(at.getMillis)
    try assertEquals(at.getMillis, new DayOfMonthSchedule(at.getHourOfDay, at.getMinuteOfHour, at.getDayOfMonth).getPrevSchedule)
    finally DateTimeUtils.setCurrentMillisSystem()
  }

  @Test def unixDateFields(): Unit = {
    assertEquals(3250L, DateUtils.stringToTimeSpan("3.25s").toMilliseconds)
    assertEquals(5400000L, DateUtils.stringToTimeSpan("1:30m").toMilliseconds)
    assertEquals(120000L, DateUtils.stringToTimeSpan("2", DateUtils.OS.FreeBSD).toMilliseconds)
    val f = new SimpleDateFormat("yyyy-MM-dd HH:mm")
    val now = Calendar.getInstance
    now.setTime(f.parse("2019-03-13 08:00")) // a Wednesday
    assertEquals("2019-03-12 09:30", f.format(DateUtils.stringToCalendar("09:30", now).getTime))
    assertEquals("2019-03-11 10:00", f.format(DateUtils.stringToCalendar("Mon10", now).getTime))
    assertEquals("2019-03-12 00:00", f.format(DateUtils.stringToCalendar("12Mar19", now).getTime))
  }
}
