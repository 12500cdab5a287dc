/*
 * Keeps a sliding time window of CPU and memory readings for each tagged metric series and reports
 * the series whose value is above its threshold. insertMetrics keeps only resource-tagged
 * DoubleMetrics with a known name, keys each by resource and tag hash, registers a histogram and
 * threshold on first sight, then records the value. checkUtilization maps each histogram key back
 * to its resource, extracts a value and compares it with the stored threshold.
 */
package daldatix.collector.actors.utilization

import java.util.concurrent.TimeUnit

import com.codahale.metrics.{Histogram, MetricRegistry, SlidingTimeWindowReservoir}
import com.daldatix.collector.HighResourceUtilization
import com.daldatix.metrics.{DoubleMetric, GlobalTags, Metric}

import scala.collection.JavaConversions._
import scala.collection.concurrent.TrieMap
import scala.concurrent.duration.FiniteDuration

object ResourceMetricsStore {

  object Resources {
    val CPU = "cpu"
    val MEMORY = "memory"
  }

  val ResourceMetricNames = Map((Resources.CPU, "cpu-usage"), (Resources.MEMORY, "memory-usage"))
  val ResourceParameterName = Map((Resources.CPU, "Resource_Test_CriticalCPU_Threshold"), (Resources.MEMORY, "Resource_Test_CriticalMemory_Threshold"))
  val ResourceDisplayName = Map((Resources.CPU, "Cpu average"), (Resources.MEMORY, "Memory usage"))
}

trait ResourceMetricsStore {

  import ResourceMetricsStore._

  val registry = new MetricRegistry()
  val metricsThresholds = TrieMap[String, Double]()

  val windowSize: FiniteDuration
  /**
   * Needs an entry for every resource key, or the first reading of a missing resource throws.
   */
  val thresholds: Map[String, Double]

  def insertMetrics(metrics: List[Metric]): Unit = {

    metrics
      .foreach {
        case metric: DoubleMetric =>
          // checking whether it's a resource metric or not
          ResourceMetricNames.foreach { case (resourceKey, resourceMetricName) =>
            if (isResourceMetric(metric, resourceMetricName)) {

              val metricKey = generateMetricKey(resourceKey, metric)

              // Registering before the first update matters: histogram(metricKey) on an unknown
              // name would create a histogram without the time window.
              if (!registry.getNames.contains(metricKey)) {
                createMetricData(metricKey)
                metricsThresholds.put(metricKey, thresholds(resourceKey))
              }

              // metric.value is rounded to a Long by Double2Long, so 87.6 is stored as 88.
              registry
                .histogram(metricKey)
                .update(metric.value)
            }
          }
        case _ =>
      }
  }

  def checkUtilization(): Set[HighResourceUtilization] = {
    registry
      .getHistograms
      .flatMap { case (key, histogram) =>
        getCheckedValue(key, histogram) match {
          // Strictly greater, so a value equal to its threshold is not reported.
          case Some(hr) if hr.value > hr.threshold => Set(hr)
          case _ => Set[HighResourceUtilization]()
        }
      }.toSet
  }

  private def createMetricData(resourceKey: String): Histogram = {
    // toSeconds truncates, so a 1500 ms window becomes 1 second.
    registry.register(resourceKey, new Histogram(new SlidingTimeWindowReservoir(windowSize.toSeconds, TimeUnit.SECONDS)))
  }

  implicit private def Double2Long(double: Double): Long = math.round(double)

  /**
   * Gives keys like "cpu-12345"; tag sets with equal hash codes share one histogram.
   */
  private def generateMetricKey(resourceKey: String, metric: DoubleMetric) = s"$resourceKey-${metric.tags.hashCode()}"

  /**
   * Matches by prefix, so only keys starting with "cpu" or "memory" resolve.
   */
  private def getResourceKey(metricKey: String) = {
    ResourceMetricNames.collectFirst {
      case (resourceKey, _) if metricKey.startsWith(resourceKey) => resourceKey
    }
  }

  private def isResourceMetric(metric: DoubleMetric, resourceName: String) = {
    metric.name == resourceName && metric.tags.exists(_ ==(GlobalTags.ResourceMetricTag, "true"))
  }

  private def getCheckedValue(key: String, histogram: Histogram): Option[HighResourceUtilization] = {
    getResourceKey(key).flatMap { resourceKey =>
      UtilizationExtractors(resourceKey)(histogram).map {
        new HighResourceUtilization(ResourceDisplayName(resourceKey), _, metricsThresholds(key))
      }
    }
  }

  private def UtilizationExtractors(resource: String): (Histogram => Option[Double]) = resource match {
    case Resources.CPU =>
      h => Some(h.getSnapshot.getMean)
    case Resources.MEMORY =>
      // Returns None when the window holds no values.
      _.getSnapshot.getValues.headOption.map(_.toDouble)
  }
}
