/*
 * Decides for each device whether to start a resource-utilization checker actor and, if so,
 * creates it as a child of the given context. CPU and memory thresholds come from device
 * parameters, with configured values as fallbacks. The sliding window and checking frequency come
 * only from configuration. The parent ActorRef is handed to the checker, and the method returns
 * None when the device's override parameter is true.
 */
package daldatix.collector.actors.utilization

import akka.actor.{ActorRef, ActorRefFactory}
import com.daldatix.boot.config.Configuration
import com.daldatix.device.DeviceInfo
import com.daldatix.device.DeviceParameter.DeviceParametersHelper
import com.daldatix.instrument.measures.MetricMeasurer
import com.typesafe.scalalogging.StrictLogging
import daldatix.collector.actors.utilization.ResourceUtilizationCheckerBuilder._
import daldatix.collector.actors.utilization.ResourceMetricsStore._

class ResourceUtilizationCheckerBuilder(configuration: Configuration)(implicit val measurer: MetricMeasurer)
    extends StrictLogging {
  def build(device: DeviceInfo, parent: ActorRef, parentContext: ActorRefFactory): Option[ActorRef] = {

    // Monitoring is skipped when the device sets the override parameter
    val shouldMonitor = !device.parameters.getParameter(OVERRIDE_RESOURCE_TEST, false)
    // The override parameter defaults to false, so devices that lack it are monitored.
    if (shouldMonitor) {
      val thresholds = List(Resources.CPU, Resources.MEMORY)
        .map { resource =>
          // Each threshold is looked up under the per-resource parameter name, with the
          // configuration value for that resource passed as the fallback.
          val threshold = device
            .parameters
            .getParameter(
              ResourceParameterName(resource),
              configuration.get[Double](s"collector.resource-utilization.$resource-threshold"))
          resource -> threshold
        }
        .toMap
      // The child's name carries a random suffix, so a second build for the same device under this
      // context makes a second checker.
      val checker = parentContext.actorOf(
        ResourceUtilizationChecker.props(
          parent,
          thresholds,
          configuration.getDuration(RESOURCE_UTILIZATION_WINDOW_KEY),
          configuration.getDuration(RESOURCE_UTILIZATION_FREQUENCY_KEY)
        ),
        ResourceUtilizationChecker.name(device.deviceId)
      )
      // Callers get Some with the new child's ref here and None from the else branch.
      Some(checker)
    } else {
      logger.info(
        s"Override_Resource_Test flag is set to 'false' for device ${device.fullName}, skipping utilization monitoring.")
      None
    }
  }
}

object ResourceUtilizationCheckerBuilder {
  /**
   * This is a device parameter name, while the two keys below are configuration paths read as
   * durations.
   */
  private val OVERRIDE_RESOURCE_TEST = "Override_Resource_Test"
  private val RESOURCE_UTILIZATION_WINDOW_KEY = "collector.resource-utilization.sliding-time-window"
  private val RESOURCE_UTILIZATION_FREQUENCY_KEY = "collector.resource-utilization.checking-frequency"
}
