package com.daldatix.cli

import java.io.File
import java.nio.file.Paths

import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.sift.{MDCBasedDiscriminator, SiftingAppender}
import ch.qos.logback.classic.{Level, Logger, LoggerContext}
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.sift.AppenderFactory
import ch.qos.logback.core.{Context, ConsoleAppender, FileAppender, OutputStreamAppender}
import org.slf4j.LoggerFactory

// this class knows how to create a logger for CLI apps, using a template to create the loggers logbackSettings.
class CliAppLoggerFactory {

  import CliAppLoggerFactory._
  import scala.collection.JavaConversions._

  /**
    * creates a new logger instance.
    * @param name the logger's name.
    * @param verbose if false, then only log ERROR level messages, except for the logger with the given name,
    *                which logs INFO level. if true, then log every logger with DEBUG level.
    * @param outputFile a file to write log to. if empty, then log is written to STDOUT.
    */
  def createLogger(name: String, logbackPath: String, verbose: Boolean, outputFile: Option[File]): Logger = {
    // Logback reads this property only when its context first initializes, so it must be set
    // before the getILoggerFactory call below; once the context is up, changing it has no effect.
    System.setProperty(LOGBACK_CONFIG_FILE_PROPERTY, logbackPath)

    // The cast holds only while logback is the SLF4J binding on the classpath; any other binding
    // throws ClassCastException here.
    implicit val context = LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext]
    // first, create the encoder used to format log lines.
    val encoder = createLogEncoder(verbose)
    // The encoder needs its context and must be started before the appender that uses it is
    // started.
    encoder.setContext(context)
    encoder.start()

    val appender = createLogAppender(outputFile)
    appender.setContext(context)
    appender.setEncoder(encoder)
    appender.start()

    // Getting the logger here creates it, so it is in getLoggerList when the loops below give it
    // the appender and a level.
    val logger = context.getLogger(name)
    // This logger gets the appender directly and root gets it too, so turning off additivity stops
    // its lines from being written twice.
    logger.setAdditive(false)

    // assign the appender to root and to the loggers that don't pass their lines on to it, so
    // each line is written once.
    context.getLoggerList.toSeq.filter(l => !l.isAdditive || l.getName == org.slf4j.Logger.ROOT_LOGGER_NAME).foreach(_.addAppender(appender))

    if (verbose) {
      // in case we want verbose, assign a DEBUG level to all loggers.
      context.getLoggerList.toSeq.foreach(logger => {
        logger.setLevel(Level.DEBUG)
      })
    } else {
      // if we don't want verbose, set the entire world to ERROR, and this logger to INFO.
      context.getLoggerList.toSeq.foreach(logger => {
        logger.setLevel(Level.ERROR)
      })
      // This must come after the loop, which has just set this logger to ERROR as well.
      logger.setLevel(Level.INFO)
    }

    logger
  }

  /**
   * create a new logger with a sifting appender.
   * on it, each log line will be written to a different file by discriminating key from the context MDC
   * @param name logger name (displayed on the logs)
   * @param logbackPath path to the logback configuration file
   * @param settings settings for the sifting logger (MDC key, default value and file prefix)
   * @param verbose if false, will log INFO level. if true with DEBUG level.
   * @param outputDir if empty will print to sys out
   */
  def createSiftingLogger(name: String, logbackPath: String, settings: CliSiftingLoggerSettings, verbose: Boolean, outputDir: Option[String]): Logger = {
    System.setProperty(LOGBACK_CONFIG_FILE_PROPERTY, logbackPath)
    implicit val context = LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext]

    val siftingAppender = createSiftingAppender(context, settings)
    val appenderFactory = createAppenderFactory(verbose, settings.filePrefix, outputDir)
    siftingAppender.setAppenderFactory(appenderFactory)

    // Start only after the discriminator and factory are set, since the sifting appender needs
    // both to build its child appenders.
    siftingAppender.start()

    val logger = context.getLogger(name)
    logger.addAppender(siftingAppender)
    // Lines go only to the per-key appenders and never to root's appenders.
    logger.setAdditive(false)
    val loggerLevel = if(verbose)  Level.DEBUG else Level.INFO
    logger.setLevel(loggerLevel)
    logger
  }

  // create a PatternLayoutEncoder, used to encode log lines.
  private def createLogEncoder(verbose: Boolean): PatternLayoutEncoder = {
    val encoder = new PatternLayoutEncoder

    val pattern = if (verbose) {
      LOGGER_VERBOSE_PATTERN
    } else {
      LOGGER_NON_VERBOSE_PATTERN
    }
    encoder.setPattern(pattern)

    encoder
  }

  private def createLogAppender(outputFile: Option[File]): OutputStreamAppender[ILoggingEvent] = outputFile match {
    case Some(f) =>
      val appender = new FileAppender[ILoggingEvent]()
      appender.setFile(f.toString)
      appender

    case None => new ConsoleAppender[ILoggingEvent]()
  }

  private def createSiftingAppender(context: LoggerContext, settings: CliSiftingLoggerSettings) = {
    val siftAppender = new SiftingAppender()
    // For example, key "device" gives the name "SIFT-DEVICE".
    siftAppender.setName(s"SIFT-${settings.discriminatorKey.toUpperCase}")
    siftAppender.setContext(context)

    val discriminator = new MDCBasedDiscriminator()
    discriminator.setKey(settings.discriminatorKey)
    discriminator.setDefaultValue(settings.discriminatorDefaultValue)
    discriminator.start()

    siftAppender.setDiscriminator(discriminator)
    siftAppender
  }

  private def createAppenderFactory(verbose: Boolean, filePrefix: Option[String], outputDir: Option[String]) = {
    new AppenderFactory[ILoggingEvent]() {
      // The sifting appender calls this for each distinct discriminating value and keeps the
      // result for that value.
      def buildAppender(context: Context, discriminatingValue: String): OutputStreamAppender[ILoggingEvent] = {
        // output file name is the base folder + file prefix + discriminating value + .log -> example: /logs/device-1.log
        val outputFile = outputDir.map(Paths.get(_, s"${filePrefix.getOrElse(DEFAULT_SIFT_LOGGER_PREFIX)}$discriminatingValue$LOG_EXTENSION").toFile)
        val encoder = createLogEncoder(verbose)
        encoder.setContext(context)
        encoder.start()

        // Without outputDir, every discriminating value gets its own console appender.
        val appender = createLogAppender(outputFile)
        appender.setContext(context)
        appender.setEncoder(encoder)
        appender.start()
        appender
      }
    }
  }
}

object CliAppLoggerFactory {
  private val LOGBACK_CONFIG_FILE_PROPERTY = "logback.configurationFile"
  private val LOGGER_VERBOSE_PATTERN = "%d %r %level - %msg%n"
  private val LOGGER_NON_VERBOSE_PATTERN = "%d %level -- %msg%n"

  private val DEFAULT_SIFT_LOGGER_PREFIX = ""
  private val LOG_EXTENSION = ".log"

  // enrich the Java Logger to allow conversion to Scala's Logger wrapper
  implicit class LoggerConverter(val logger: Logger) extends AnyVal {
    def asScalaLogger(): com.typesafe.scalalogging.Logger = com.typesafe.scalalogging.Logger(logger)
  }
}

/**
 * settings for the sifting logger
 * @param discriminatorKey MDC key to look for when writing log line
 * @param discriminatorDefaultValue value to apply if the MDC key wasn't found
 * @param filePrefix log file prefix
 */
case class CliSiftingLoggerSettings(discriminatorKey: String, discriminatorDefaultValue: String, filePrefix: Option[String])
