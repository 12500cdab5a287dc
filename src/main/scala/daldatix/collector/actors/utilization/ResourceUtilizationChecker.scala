/*
 * Watches a device's resource metrics and tells the device actor when to suspend or resume
 * monitoring. Metric messages go to insertMetrics. A self-sent CheckUtilization, first after
 * windowSize and then every checkFrequency, asks checkUtilization for over-threshold results.
 * State changes only when the device reports suspension or resumption, not when this actor sends
 * its requests.
 */
package daldatix.collector.actors.utilization

import java.util.UUID

import akka.actor._
import com.daldatix.collector.{DeviceInMonitoringSuspended, DeviceMonitoringResumed, HighResourceUtilization}
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import com.daldatix.metrics.MetricMessage
import com.daldatix.utils.actors.UnhandledMessageListener
import daldatix.collector.actors.utilization.ResourceUtilizationChecker._

import scala.concurrent.duration.FiniteDuration

class ResourceUtilizationChecker(deviceActor: ActorRef, checkFrequency: FiniteDuration, val windowSize: FiniteDuration, val thresholds: Map[String, Double])(implicit val metricMeasurer: MetricMeasurer) extends InstrumentedActor with UnhandledMessageListener with ResourceMetricsStore with ActorLogging {
  implicit val dispatcher = context.system.dispatcher

  override def preStart(): Unit = {
    super.preStart()

    setStateName("monitoring-active")
    context.system.scheduler.scheduleOnce(windowSize, self, CheckUtilization)
  }

  override def receive: Receive = monitoring(Active)

  def monitoring(state: MonitoringState): Receive = {
    case MetricMessage(metrics, _) ⇒

      insertMetrics(metrics)

    case _: DeviceInMonitoringSuspended ⇒

      changeState(monitoring(Suspended), "monitoring-suspended")

    case _: DeviceMonitoringResumed ⇒

      changeState(monitoring(Active), "monitoring-active")

    case CheckUtilization ⇒

      val utilization = checkUtilization()

      // A request goes out only on a mismatch: Active with results sends SuspendMonitoring, and
      // Suspended with no results sends ResumeMonitoring. Because the state waits for the device's
      // report, the same request repeats at each check until that report arrives.
      if (state == Active && utilization.nonEmpty) {
        deviceActor ! SuspendMonitoring(utilization)
      } else if (state == Suspended && utilization.isEmpty) {
        deviceActor ! ResumeMonitoring
      } else {
        log.debug(s"Recourse utilization check result is State:= '$state', OverUtilization:=${utilization.nonEmpty}.")
      }

      // The check is rescheduled after every outcome, so checks continue in both states.
      context.system.scheduler.scheduleOnce(checkFrequency, self, CheckUtilization)
  }
}

object ResourceUtilizationChecker {

  /**
   * Props takes thresholds before windowSize and checkFrequency, while the constructor takes
   * checkFrequency first.
   */
  def props(deviceActor: ActorRef, thresholds: Map[String, Double], windowSize: FiniteDuration, checkFrequency: FiniteDuration)(implicit metricMeasurer: MetricMeasurer) = {
    Props(new ResourceUtilizationChecker(deviceActor, checkFrequency, windowSize, thresholds))
  }

  /**
   * The random UUID keeps names distinct when one device has several checkers.
   */
  def name(deviceId: String) = s"resource-utilization-checker-$deviceId-${UUID.randomUUID()}"

  case class SuspendMonitoring(reasons: Set[HighResourceUtilization])

  case object ResumeMonitoring

  case object CheckUtilization

  sealed trait MonitoringState

  case object Active extends MonitoringState

  case object Suspended extends MonitoringState
}
