package com.daldatix.monitoring.jvm

import java.lang.management.OperatingSystemMXBean
import java.util

import com.codahale.metrics.{Gauge, Metric, MetricSet}

/**
 * Gauges for the CPU: available processors and system load average, plus the process and system
 * CPU load (0.0 to 1.0) where the JVM's bean reports them.
 */
class CpuGaugeSet(os: OperatingSystemMXBean) extends MetricSet {

  private def gauge[A](value: => A): Gauge[A] = new Gauge[A] {
    override def getValue: A = value
  }

  override def getMetrics: util.Map[String, Metric] = {
    val gauges = new util.HashMap[String, Metric]()
    gauges.put("available-processors", gauge(os.getAvailableProcessors))
    gauges.put("load-average", gauge(os.getSystemLoadAverage))
    os match {
      case sun: com.sun.management.OperatingSystemMXBean =>
        gauges.put("process-load", gauge(sun.getProcessCpuLoad))
        gauges.put("system-load", gauge(sun.getSystemCpuLoad))
      case _ =>
    }
    util.Collections.unmodifiableMap(gauges)
  }
}
