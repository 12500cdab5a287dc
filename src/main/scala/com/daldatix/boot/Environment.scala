package com.daldatix.boot

import java.io.File

import com.codahale.metrics.health.HealthCheckRegistry
import com.daldatix.boot.config.Configuration
import com.daldatix.instrument.measures.MetricMeasurer

/**
  * Defines the operating environment of the application.
  *
 */
case class Environment(
  /**
    * The name of the application operating in this environment.
    */
  name:         String,

  /**
    * The configuration of the application.
    */
  config:       Configuration,

  /**
    * A MetricMeasurer instance used to measure performance of the application
    */
  profilingMetricMeasurer: MetricMeasurer,

  /**
    * A [[HealthCheckRegistry]] to accumulates results of health checks of the application.
    */
  healthCheck:  HealthCheckRegistry) {

  // Runs in the constructor, so every instance, including ones made with copy(), creates
  // directories on disk.
  initDirsIfNecessary()

  /**
    * @return A reference to the directory holding the configuration files.
    */
  def confDirectory: File = new File(config.getOptional[String](Environment.PATH_CONF_SETTING).getOrElse(new File(daldatixHome, "conf").getAbsolutePath))

  /**
    * @return A reference to the application home directory.
    */
  def daldatixHome: File = new File(config.getOptional[String](Environment.PATH_HOME_SETTING).getOrElse(defaultHomeDir.getAbsolutePath))

  /**
    * @return A reference to the directory holding log files.
    */
  def logsDirectory: File = new File(config.getOptional[String](Environment.PATH_LOGS_SETTING).getOrElse(new File(daldatixHome, "logs").getAbsolutePath))

  /**
    * @return A reference to the directory holding the Insight.
    * */
  def insightDirectory: File = new File(logsDirectory, "insight")

  /**
    * @return A reference to the directory holding metric registry files.
    */
  def metricRegistryDirectory: File = new File(config.getOptional[String](Environment.PATH_METRIC_REGISTRY_SETTING).getOrElse(new File(logsDirectory, "metricRegistry").getAbsolutePath))

  /**
   * Home comes first because logs and the metric registry default to paths under it. Conf and
   * insight directories are never created here.
   */
  private def initDirsIfNecessary() = {
    if (!daldatixHome.exists()) daldatixHome.mkdirs()
    if (!logsDirectory.exists()) logsDirectory.mkdirs()
    if (!metricRegistryDirectory.exists()) metricRegistryDirectory.mkdirs()
  }

  /**
   * Here name is joined onto user.home as "./" + name. With home "/home/u" and name "app", this
   * gives "/home/u/./app", and the "." segment is kept in the path.
   */
  private def defaultHomeDir: File = new File(System.getProperty("user.home"), "./" + name)
}

object Environment {
  /**
   * Builds an Environment with a new, empty HealthCheckRegistry, so no checks are registered yet.
   */
  def apply(name: String, config: Configuration, measurer: MetricMeasurer): Environment =
    new Environment(name, config, measurer, new HealthCheckRegistry())

  val PATH_HOME_SETTING: String = "daldatix.path.home"
  val PATH_CONF_SETTING: String = "daldatix.path.conf"
  val PATH_LOGS_SETTING: String = "daldatix.path.logs"
  val PATH_METRIC_REGISTRY_SETTING: String = "daldatix.path.metricRegistry"
}
