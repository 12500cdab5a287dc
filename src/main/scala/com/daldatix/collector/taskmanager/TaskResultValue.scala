package com.daldatix.collector.taskmanager

import com.daldatix.device.DeviceInfo
import com.daldatix.metrics.Metric

/**
  * The result(s) a performed task may result in
  */
sealed trait TaskResultValue

/**
  * Result relating to an interrogation type of task
  * @param deviceInfo the resulting device information POJO
  */
case class InterrogationResultValue(deviceInfo: DeviceInfo) extends TaskResultValue

/**
  * Result relating to metrics retrieved about a device
  * @param metrics list of metrics
  */
case class MetricsValue(metrics: List[Metric]) extends TaskResultValue
