package daldatix.collector.helpers

import java.util.concurrent.TimeUnit

import com.google.common.base.Throwables
import com.daldatix.time.TimeSpan

/** Conversions between time span types, and from throwables to stack traces */
object Converters {
	def convertTimeSpanToScalaDuration(timeSpan: TimeSpan): scala.concurrent.duration.FiniteDuration = {
		// Converts through whole milliseconds, so any sub-millisecond part is lost in both
		// directions.
		scala.concurrent.duration.Duration(timeSpan.toMilliseconds, TimeUnit.MILLISECONDS)
	}

	def convertScalaDurationToTimeSpan(duration: scala.concurrent.duration.FiniteDuration): TimeSpan = {
		TimeSpan.fromMilliseconds(duration.toMillis);
	}

	def throwableToStackTrace(t: Option[Throwable]): Option[String] = {
		// None passes through as None.
		t.map(Throwables.getStackTraceAsString) //use Guava method
	}
}
