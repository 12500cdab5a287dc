package com.daldatix.boot.config

import com.typesafe.config.{Config, ConfigFactory}

import scala.collection.JavaConverters._

/**
 * Loads the configuration from the class path (`application.conf` over `reference.conf`) with the
 * given properties on top.
 *
 * @param classLoader           the class loader whose resources are read.
 * @param properties            values that win over the files, by path.
 * @param allowSystemProperties when true, JVM system properties (`-Dpath=value`) win over everything.
 */
class TypesafeConfigurationFactory(classLoader: ClassLoader,
                                   properties: Map[String, _ <: AnyRef],
                                   allowSystemProperties: Boolean) extends ConfigurationFactory {

  @volatile private var config: Config = load()

  private def load(): Config = {
    val overrides = ConfigFactory.parseMap(properties.asJava, "properties")
    val application = overrides.withFallback(ConfigFactory.defaultApplication(classLoader))
    if (allowSystemProperties) {
      // load puts the system properties on top and reference.conf below, then resolves.
      ConfigFactory.load(classLoader, application)
    } else {
      application.withFallback(ConfigFactory.defaultReference(classLoader)).resolve()
    }
  }

  override def currentConfiguration(): Configuration = new TypesafeConfiguration(config)

  /**
   * Replaces the configuration.
   */
  override def set(c: Config): Unit = config = c.resolve()

  /**
   * Puts the given values on top of the current configuration.
   */
  override def update(c: Config): Unit = config = c.withFallback(config).resolve()
}
