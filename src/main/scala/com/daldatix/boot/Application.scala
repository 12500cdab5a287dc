/*
 * Drives startup: run asks the subclass to parse the arguments, exits with status 2 on None, and
 * otherwise passes the result to initialize. It then loads configuration, wraps it with a metric
 * measurer in an Environment, points Logback at the environment's logs directory, and gives the
 * measurer a function that registers JVM metrics and starts reporters. start is called last; any
 * Throwable it throws is logged and ends the process with status 1.
 */
package com.daldatix.boot

import java.io.File
import java.lang.management.ManagementFactory
import java.util.concurrent.TimeUnit

import com.codahale.metrics._
import com.codahale.metrics.jvm.{BufferPoolMetricSet, FileDescriptorRatioGauge, MemoryUsageGaugeSet, ThreadStatesGaugeSet, ClassLoadingGaugeSet => ClassLoaderGaugeSet, GarbageCollectorMetricSet => GCGaugeSet}
import com.daldatix.boot.config.TypesafeConfigurationFactory
import com.daldatix.instrument.measures.ActiveMetricMeasuerer
import com.daldatix.logging.LogbackLoggerConfigurator
import com.daldatix.monitoring.jvm.{CpuGaugeSet, FileDescriptorCounts}
import org.slf4j.LoggerFactory

import scala.util.Try

trait Application[A] {
  lazy val logger = LoggerFactory.getLogger(getClass)

  def appName: String

  /**
   * Returning None makes run stop the process with exit status 2 before any configuration or
   * logging is set up.
   */
  def parseArgs(args: Array[String]):Option[A]

  def main(args: Array[String]) = run(args)

  private final def run(args: Array[String]): Unit  = {

    val config = parseArgs(args)

    //if parsed correctly initialize the application
    config match {
      case Some(x) => initialize(x)
      case None => System.exit(2)
    }

    // create environment from the configuration
    val configuration = new TypesafeConfigurationFactory(
      Thread.currentThread().getContextClassLoader, Map.empty, true)
      .currentConfiguration

    val metricMeasuerer = new ActiveMetricMeasuerer(() => LoggerFactory.getLogger("daldatix_monitoring"))

    val env = Environment(
      appName,
      configuration,
      metricMeasuerer)

    //initialize logger also needs to be done before start is called.
    new LogbackLoggerConfigurator()
      .configure(Map(Environment.PATH_LOGS_SETTING -> env.logsDirectory.getAbsolutePath))

    val CSV_REPORTER_FLAG_STR = "daldatix.metricRegistry.CSVReporter"

    // A missing or non-boolean setting is logged as an error and treated as false, so CSV
    // reporting stays off instead of failing startup.
    val csvFlag: Boolean = Try(configuration.getBoolean(CSV_REPORTER_FLAG_STR)).recover {
      case ex =>
        logger.error(s"couldn't find $CSV_REPORTER_FLAG_STR, reason: ${ex.getMessage}", ex)
        false
    }.get

    // Only the registration function is handed over here; the registry it receives comes from the
    // measurer.
    metricMeasuerer.initialize(initializeMetrics(env.metricRegistryDirectory, csvFlag))

    try {

      // start runs after logging and metrics are set up, so it can rely on both.
      start(env)

    } catch {
      case x: Throwable => {
        logger.error("Error starting app", x)
        System.exit(1)
      }
    }
  }

  def initialize(config: A)

  def start(environment: Environment)

  //we initialize the metrics at this stage. In case the trigger flag was set to true - we will try to trigger the reporting of the CSV.
  private def initializeMetrics(csvDirectory:File, csvFlag:Boolean): MetricRegistry => Unit = { (metrics:MetricRegistry) =>

    // Each set gets its own name prefix, since register rejects a name that is already taken.
    metrics.register("jvm.attribute", new JvmAttributeGaugeSet())
    metrics.register("jvm.buffers", new BufferPoolMetricSet(ManagementFactory.getPlatformMBeanServer()))
    metrics.register("jvm.classloader", new ClassLoaderGaugeSet())
    metrics.register("jvm.filedescriptor", new FileDescriptorRatioGauge(FileDescriptorCounts.of(ManagementFactory.getOperatingSystemMXBean)))
    metrics.register("jvm.gc", new GCGaugeSet())
    metrics.register("jvm.memory", new MemoryUsageGaugeSet())
    metrics.register("jvm.threads", new ThreadStatesGaugeSet())
    metrics.register("jvm.cpu", new CpuGaugeSet(ManagementFactory.getOperatingSystemMXBean))

    JmxReporter
      .forRegistry(metrics)
      .build()
      .start()

    // When enabled, rates are expressed per minute and the reporter writes to csvDirectory once a
    // minute.
    if (csvFlag) {
      CsvReporter.forRegistry(metrics)
        .convertRatesTo(TimeUnit.MINUTES)
        .build(csvDirectory)
        .start(1, TimeUnit.MINUTES)
    }
  }
}
