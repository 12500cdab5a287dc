/*
 * Command-line entry point that loads the global configuration, parses the arguments into a
 * CommandRunnerConfig, builds a logger and runs the chosen action: parse-only, test or
 * full-command. Each action gets a runner from the factory, calls the matching runner method and
 * terminates the runner in a finally block. Only the full-command action can attach a command
 * recorder, which is built from a sifting logger when recording is enabled. Any Throwable raised
 * inside the action block is logged rather than rethrown, so "Exiting" is still logged afterwards.
 */
package daldatix.collector.commandrunner

import com.daldatix.boot.config.TypesafeConfigurationFactory
import com.daldatix.cli.CliAppLoggerFactory.LoggerConverter
import com.daldatix.cli.{CliAppLoggerFactory, CliSiftingLoggerSettings}
import daldatix.collector.recording.{CommandRecorder, SiftCommandRecorder}

/**
 * Wires the app with a newly built parser, logger factory and runner factory; the class receives
 * all three through its constructor.
 */
object CommandRunnerApp extends App {
  val app = new CommandRunnerApp(new CommandRunnerArgsParser(), new CliAppLoggerFactory(), new CommandRunnerFactory())
  app.run(args)
}

class CommandRunnerApp(
  argsParser: CommandRunnerArgsParser,
  loggerFactory: CliAppLoggerFactory,
  runnerFactory: CommandRunnerFactory) {

  def run(args: Array[String]): Unit = {
    // The global configuration is loaded before the arguments are parsed, so it is built even when
    // parsing yields nothing.
    val globalConfig = new TypesafeConfigurationFactory(Thread.currentThread().getContextClassLoader, Map.empty[String, AnyRef], true).currentConfiguration
    argsParser.parseArgs(args.toSeq) match {
      case Some(config) => run(config, globalConfig)
      // When the parser returns None, no logger is created and no action runs.
      case None =>
    }
  }

  private def run(commandRunnerConfig: CommandRunnerConfig, globalConfig: com.daldatix.boot.config.Configuration): Unit = {
    // Verbosity and the optional output file come from the parsed logging settings, and every
    // runner receives this same logger.
    val logger = loggerFactory.createLogger("CommandRunner", "command-runner/logback-commandrunner.xml", commandRunnerConfig.logging.verbose, commandRunnerConfig.logging.outputFile).asScalaLogger()

    logger.info("Starting command runner")

    try {
      commandRunnerConfig.action match {
        case CommandRunnerAction.ParseOnly =>
          val ParseOnlyActionConfig(sourceFile, inputString, inputFile, timeout) = commandRunnerConfig.parseOnly

          val runner = runnerFactory.create(logger, None, globalConfig) // TODO: do we want to support recording here?
          try {
            // Raw input takes precedence, and inputFile is read only when inputString is None.
            if (inputString.isDefined) {
              logger.info(s"About to run parse-only on '$sourceFile' with raw input")
              runner.parseOnly(sourceFile, CommandParsingInput.fromRaw(inputString.get), timeout)
            } else {
              logger.info(s"About to run parse-only on '$sourceFile' with input from '${inputFile.get}'")
              runner.parseOnly(sourceFile, inputFile.get, timeout)
            }
          } finally {
            runner.terminate()
          }
        case CommandRunnerAction.Test =>
          val TestActionConfig(sourceFile, specificCase, createTest, inputFile, timeout) = commandRunnerConfig.test

          val runner = runnerFactory.create(logger, None, globalConfig) // TODO: do we want to support recording here?
          try {
            // Create mode unwraps both inputFile and specificCase with get, while plain test mode
            // passes specificCase on as an Option.
            if (createTest) {
              runner.createTest(sourceFile, inputFile.get, specificCase.get, timeout)
            } else {
              runner.test(sourceFile, specificCase, timeout)
            }
          } finally {
            runner.terminate()
          }
        case CommandRunnerAction.FullCommand =>
          val FullCommandActionConfig(source, ip, credentials, ports, tagsToInject, cmdRecEnabled, cmdRecDirPath) = commandRunnerConfig.fullCommand

          logger.info(s"About to run full-command on device '${ip.getHostAddress}' with source '$source'")
          logger.info(s"Credentials: $credentials")
          if (tagsToInject.nonEmpty) {
            logger.info(s"Tags to inject: $tagsToInject")
          }
          // The recorder stays None unless recording is enabled in the full-command settings.
          val recorder = if (cmdRecEnabled) buildCommandRecorder(commandRunnerConfig, cmdRecDirPath) else None

          val runner = runnerFactory.create(logger, recorder, globalConfig)
          try {
            runner.fullCommand(source, ip, credentials, ports, tagsToInject)
          } finally {
            runner.terminate()
          }
      }

    } catch {
      // Failures from any action, including from runner.terminate in the finally blocks, end up
      // here and are only logged.
      case e: Throwable => logger.error("Critical failure running command runner", e)
    }

    logger.info("Exiting")
  }

  /**
   * The return type is Some, so the result can be handed straight to the runner factory's Option
   * parameter. The recording logger uses the same logback resource and verbosity as the main
   * logger, and the optional directory path is passed on unchanged.
   */
  private def buildCommandRecorder(commandRunnerConfig: CommandRunnerConfig, recordingCommandLogsPath: Option[String]): Some[CommandRecorder] = {
    val siftingLoggerSettings = new CliSiftingLoggerSettings("device-ip", "unknown", Some("recording-commands-"))
    val recordingLogger = loggerFactory.createSiftingLogger("CommandRecording", "command-runner/logback-commandrunner.xml", siftingLoggerSettings, commandRunnerConfig.logging.verbose, recordingCommandLogsPath)
    Some(new SiftCommandRecorder(recordingLogger))
  }
}
