/*
 * Plain immutable case classes, grouped in one object, hold response payloads for collector hello,
 * job lists, metric and message submissions, device info and monitoring-status changes.
 */
package com.daldatix.collector.taskmanager

import com.daldatix.collector.ChangeMonitoringStatus
import com.daldatix.device.DeviceInfo

object ServerResponses {
  case class CollectorHelloResponse(id: String, ipAddress: String, counter: Int)

  case class GetJobsResponse(jobs: List[Job])

  /**
   * When omitted, acceptedSamples is 10, status is "O.K." and failedReason is None.
   */
  case class MetricsSubmitResponse(acceptedSamples: Int = 10, status: String = "O.K.", failedReason: Option[String] = None)

  case class DeviceUpdateResponse(deviceInfo: DeviceInfo)

  case class MessageSubmitResponse(status: String = "O.K.", failedReason: Option[String] = None)

  case class StatusChangeUpdateResponse(changeMonitoringStatus: ChangeMonitoringStatus)

}
