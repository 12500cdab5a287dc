/*
 * Implicit conversions, usable across the collector package, between TimeSpan and FiniteDuration
 * through whole milliseconds, and from an optional Throwable to its optional stack trace text.
 */
package daldatix

import java.util.concurrent.TimeUnit

import com.google.common.base.Throwables
import com.daldatix.time.TimeSpan

import scala.concurrent.duration.{FiniteDuration, Duration}
import scala.language.implicitConversions

package object collector {

  implicit def convertTimeSpanToScalaDuration(timeSpan: TimeSpan): FiniteDuration = {
    Duration(timeSpan.toMilliseconds, TimeUnit.MILLISECONDS)
  }

  implicit def convertScalaDurationToTimeSpan(duration: FiniteDuration): TimeSpan = {
    // toMillis truncates, so 1500 microseconds becomes 1 ms.
    TimeSpan.fromMilliseconds(duration.toMillis)
  }

  implicit def throwableToStackTrace(t: Option[Throwable]): Option[String] = {
    // None stays None.
    t.map(Throwables.getStackTraceAsString)
  }
}
