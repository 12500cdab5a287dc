package com.daldatix.metrics

/**
 * Contains global constants for tag names used throughout the system.
 */
object GlobalTags {
  val DeviceId = "device-id"
  /**
   * These re-export Metric's constants rather than repeating the strings, so the tag names here
   * always stay identical to Metric's own.
   */
  val MetricNameTag = Metric.MetricNameTag
  val TsDataTypeTag = Metric.TsDataTypeTag
  val TsStepTag = Metric.TsStepTag
  val ResourceMetricTag = Metric.ResourceMetricTag

  // Upon a successful interrogation, these tags should be populated in the device
  val requiredTagsToInterrogationSuccess = Set("vendor", "os.name")
}
