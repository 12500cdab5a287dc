package com.daldatix.collector

/**
 * A resource of a device used above its threshold.
 *
 * @param resource  the resource's display name, e.g. "Cpu average".
 * @param value     the measured utilization.
 * @param threshold the utilization allowed.
 */
case class HighResourceUtilization(resource: String, value: Double, threshold: Double)
