/*
 * Sorts collector failures reported for a device by kind and logs each at a fitting level; nothing
 * is sent back or retried. Client failures get an info note naming the device followed by an error
 * entry, parsing failures go to info with their command and to debug with the full stack trace,
 * and any other failure is logged as an error.
 */
package daldatix.collector.actors

import akka.actor.{ ActorLogging, ActorRef, Props }
import com.google.common.base.Throwables
import com.daldatix.device.DeviceInfo
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import daldatix.collector.{ ClientFailure, CollectorFailure, ParsingFailure }

import scala.concurrent.ExecutionContext

object CollectorErrorHandler {
  val name = "collector-error-handler"

  def props(reporter: ActorRef)(implicit metricMeasurer: MetricMeasurer) = Props(new CollectorErrorHandler(reporter))

  case class HandleMonitoringCommandError(device: DeviceInfo, error: CollectorFailure)
}

/**
 * Handles an error reported for a device and decides how to treat it,
 * depending on the kind of failure.
 */
class CollectorErrorHandler(reporter: ActorRef)(implicit val metricMeasurer: MetricMeasurer) extends InstrumentedActor with ActorLogging {
  implicit val ex: ExecutionContext = context.dispatcher

  override def receive: Receive = {
    // Only this message is handled; any other message is left unhandled by this actor.
    case CollectorErrorHandler.HandleMonitoringCommandError(device, error) => handleMonitoringError(device, error)
  }

  private def handleMonitoringError(device: DeviceInfo, error: CollectorFailure): Unit = {
    error match {
      // Cases are tried in order, so a failure matching both types is treated as a client failure.
      case clientError: ClientFailure => treatClientFailure(device, error)
      case parsingFailure: ParsingFailure => handleParsingFailure(parsingFailure)
      case _ => logError(error)
    }
  }

  def handleParsingFailure(failure: ParsingFailure) {
    log.info(s"Parsing Failure in command ${failure.command}")
    logErrorInDebug(failure)
  }

  def logError(failure: CollectorFailure): Unit = {
    // Passing the failure itself lets the log entry carry its cause and stack trace.
    log.error(failure, failure.getMessage)
  }

  def logErrorInDebug(failure: CollectorFailure) {
    log.debug("{}: {}", failure.getMessage, Throwables.getStackTraceAsString(failure))
  }

  def treatClientFailure(device: DeviceInfo, error: CollectorFailure) {
    log.info(s"ClientFailure - Interrogating device ${device.fullName} again. Cause:")
    logError(error)
  }

}
