package com.daldatix.collector

import com.daldatix.device.DeviceInfo

/**
 * A change of the monitoring state of a device, as reported to the server.
 *
 * @param action what happened to the monitoring, one of the companion's actions.
 */
sealed abstract class ChangeMonitoringStatus(val device: DeviceInfo, val action: String)

object ChangeMonitoringStatus {
  val SuspendAction = "suspend"
  val ResumeAction = "resume"
}

/**
 * Monitoring of the device was suspended because of its resource utilization.
 */
case class DeviceInMonitoringSuspended(override val device: DeviceInfo, reasons: Set[HighResourceUtilization])
  extends ChangeMonitoringStatus(device, ChangeMonitoringStatus.SuspendAction)

/**
 * Monitoring of the device was resumed.
 */
case class DeviceMonitoringResumed(override val device: DeviceInfo)
  extends ChangeMonitoringStatus(device, ChangeMonitoringStatus.ResumeAction)
