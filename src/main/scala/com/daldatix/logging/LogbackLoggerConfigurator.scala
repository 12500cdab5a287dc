package com.daldatix.logging

import java.io.File
import java.net.URL

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.joran.JoranConfigurator
import ch.qos.logback.core.util.StatusPrinter
import org.slf4j.LoggerFactory

/**
 * Configures logback again, after the application knows the values its configuration file uses,
 * e.g. the logs directory `${daldatix.path.logs}`.
 */
class LogbackLoggerConfigurator {

  /**
   * Resets logback and reads its configuration again with the given properties set in the logger
   * context. The file is the one named by the system property `logback.configurationFile` (a path
   * or a class path resource), else `logback.xml` from the class path.
   */
  def configure(properties: Map[String, String]): Unit = {
    val context = LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext]
    configurationUrl().foreach { url =>
      context.reset()
      properties.foreach { case (key, value) => context.putProperty(key, value) }
      val configurator = new JoranConfigurator()
      configurator.setContext(context)
      configurator.doConfigure(url)
    }
    StatusPrinter.printInCaseOfErrorsOrWarnings(context)
  }

  private def configurationUrl(): Option[URL] = {
    val classLoader = Thread.currentThread().getContextClassLoader
    Option(System.getProperty(LogbackLoggerConfigurator.CONFIG_FILE_PROPERTY)) match {
      case Some(name) if new File(name).isFile => Some(new File(name).toURI.toURL)
      case Some(name) => Option(classLoader.getResource(name))
      case None => Option(classLoader.getResource(LogbackLoggerConfigurator.DEFAULT_CONFIG_FILE))
    }
  }
}

object LogbackLoggerConfigurator {
  private val CONFIG_FILE_PROPERTY = "logback.configurationFile"
  private val DEFAULT_CONFIG_FILE = "logback.xml"
}
