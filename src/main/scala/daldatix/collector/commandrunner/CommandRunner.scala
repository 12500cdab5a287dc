/*
 * Provides a developer tool for compiling collector command sources and running them, either
 * against saved parser input or against a live device reached through actor-based clients. The
 * parse-only and test paths compile a source file and hand the command with recorded input to the
 * parser executor or the parsing tester. The live path resets the credentials manager and builds
 * device info and client actors. It then runs either a hardcoded interrogation followed by one
 * command, or a knowledge-base interrogation followed by the monitoring commands selected by the
 * resulting tags. Every device run starts its own short-lived actor, waits for it with Await, and
 * stops it, so each public method blocks and reports only through the logger. The factory builds
 * the actor system and wires a single credentials-manager actor into both the runner and the
 * client factory.
 */
package daldatix.collector.commandrunner

import java.io.File
import java.net.InetAddress

import akka.actor.{ActorRef, ActorRefFactory, ActorSystem}
import akka.pattern.ask
import akka.stream.ActorMaterializer
import akka.util.Timeout
import com.daldatix.boot.config.Configuration
import com.daldatix.collector.clients.{CredentialSet, Credentials, SubnetWithId}
import com.daldatix.dataobjects.net.Subnet
import com.daldatix.device.{ConnectionType, DeviceInfo, IntDeviceParameter, ParameterGroup}
import com.daldatix.instrument.measures.EmptyMeasurer
import com.daldatix.metrics.{LiveConfigTags, Metric}
import com.typesafe.scalalogging.Logger
import daldatix.collector.actors.credentials.CredentialsManager
import daldatix.collector.actors.credentials.messages._
import daldatix.collector.actors.interrogation.{BasicInterrogation, FullInterrogation, InterrogationStrategy}
import daldatix.collector.actors.messages.{CollectionCommandFailure, CollectionCommandSuccess}
import daldatix.collector.actors.{ClientActorsFactory, CommandActor, Interrogator, WorkersFactory}
import daldatix.collector.clients.{ClientActors, HttpConfig, SshConfig}
import daldatix.collector.commandrunner.testing.{CommandParsingTester, FileCommandParsingTestDao}
import daldatix.collector.commands.CollectorCommand
import daldatix.collector.commands.dsl.remote.RemoteOperationDslCompiler
import daldatix.collector.commands.dsl.{CollectorCommandDslCompiler, CollectorCommandDslCompilerFactory}
import daldatix.collector.commands.execution._
import daldatix.collector.commands.hardcoded.HardcodedCommandsFactory
import daldatix.collector.commands.remote.RemoteOperation
import daldatix.collector.knowledge.{CollectorCommands, KnowledgeBaseFactory}
import daldatix.collector.recording.CommandRecorder
import daldatix.collector.{CollectionProperties, CommandFailure, GenericFailure}

import scala.concurrent.duration.{FiniteDuration, _}
import scala.concurrent.{Await, Future}
import scala.reflect.runtime.universe._
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

/**
 * Represents a utility that helps collector developers to test their commands and parsing code.
 */
class CommandRunner(
  logger:                Logger,
  recorder:              Option[CommandRecorder],
  system:                ActorSystem,
  materializer:          ActorMaterializer,
  commandsCompiler:      CollectorCommandDslCompiler,
  parsingInputDao:       FileCommandParsingInputDao,
  parserExecutor:        CommandParserExecutor,
  parsingTester:         CommandParsingTester,
  credentialsManager:    ActorRef,
  knowledgeBaseFactory:  KnowledgeBaseFactory,
  clientActorsFactory:   ClientActorsFactory,
  interrogationTimeout:  FiniteDuration,
  stepTimeout:           FiniteDuration) {
  import CommandRunner._

  /**
   * Execution context for the Future combinators below (map, flatMap, andThen, Future.sequence);
   * it runs them on the runner's own actor system.
   */
  implicit val dispatcher = system.dispatcher

  /**
   * Executes command parsing code against output specified in an input file.
   * @param sourceFile The source file containing parsing code.
   * @param inputFile The source file containing the input.
   * @param timeout Timeout for parsing execution.
   */
  def parseOnly(sourceFile: File, inputFile: File, timeout: FiniteDuration): Unit = {
    logger.info(s"Reading input from $inputFile")
    // When the input file yields nothing, readInput has already logged an error and returns None,
    // so no compile or parse happens.
    readInput(inputFile).foreach(parseOnly(sourceFile, _, timeout))
  }

  /**
   * Executes command parsing code against a provided output.
   * @param sourceFile The source file containing parsing code.
   * @param input The parsing input to run the command against.
   * @param timeout Timeout for parsing execution.
   */
  def parseOnly(sourceFile: File, input: CommandParsingInput, timeout: FiniteDuration): Unit = {
    // A compile failure leaves the Try failed and skips the body; compileSingleCommand has already
    // logged the error, and the result of map is discarded.
    compileSingleCommand(sourceFile).map { command =>
      logger.info(s"Running '${command.meta.name}'")
      val result = parserExecutor.execute(
        command = command,
        input = input,
        timeout = timeout,
        recorder = recorder
      )

      // Success prints the tags or metrics found; failure prints the exception with its stack
      // trace.
      logCommandExecution(result)
    }
  }

  /**
   * Executes a command against a real device.
   * @param source File of the command or a directory containing multiple commands.
   *               If a directory is used, all of the commands will be executed in the "natural"
   *               order that they would have been executed by the collector in production.
   * @param ip Ip address of device to execute against.
   * @param credentials Device credentials.
   * @param ports Ports to use for different protocols.
   * @param tagsToInject Tags to inject for the run.
   */
  def fullCommand(source: Set[File], ip: InetAddress, credentials: Set[Credentials], ports: Map[ConnectionType, Int], tagsToInject: Map[String, String]): Unit = {
    // Only SSH, HTTPS and HTTP ports become device parameters; each one is keyed by the client
    // config's port name and placed in its connection group.
    val deviceInfo = {
      // the IP address is used as the device id and name
      val portsConfig = ports.flatMap {
        // There is no SNMP client, so an SNMP port is only reported as ignored.
        case (key, value) => key match {
          case ConnectionType.SshConnection => Some((SshConfig.SSH_PORT, IntDeviceParameter(SshConfig.SSH_PORT, value, ParameterGroup.SSH_CONNECTION)))
          case ConnectionType.HttpsConnection => Some((HttpConfig.HTTPS_PORT, IntDeviceParameter(HttpConfig.HTTPS_PORT, value, ParameterGroup.HTTPS_CONNECTION)))
          case ConnectionType.HttpConnection => Some((HttpConfig.HTTP_PORT, IntDeviceParameter(HttpConfig.HTTP_PORT, value, ParameterGroup.HTTP_CONNECTION)))
          // Any other connection type is warned about and dropped by flatMap. For example, a map
          // of ssh->2222 and a third type->161 yields a single SSH_PORT entry.
          case other =>
            logger.warn(s"No ${other.name} client: port $value ignored")
            None
        }
      }

      DeviceInfo(ip.getHostAddress, ip.getHostAddress, ip.getHostAddress, portsConfig, tagsToInject)
    }

    val eventualClientActors = {
      // The credentials manager is cleared and refilled before the clients are created, so the
      // clients see only the credentials given on this run. The 5-second value is the ask timeout
      // for both messages.
      updateCredentialsManager(credentials)(5.seconds).flatMap { _ =>
        clientActorsFactory.create(deviceInfo, system)
      }
    }

    // Blocks for at most 5 seconds in total; a timeout or a failed future is thrown out of
    // fullCommand.
    val clients = Await.result(eventualClientActors, 5.seconds)

    // Sources run one after another with the same clients and deviceInfo. A directory gets the
    // full interrogation-then-monitoring cycle, while a single file is compiled and run on its
    // own.
    source.foreach { file =>
      if (file.isDirectory) {
        runDirectory(file, deviceInfo, clients)
      } else {
        // single file mode
        compileSingleCommand(file).foreach { command =>
          // The single command runs only when the hardcoded interrogation returns Success; on
          // Failure the reasons have already been logged.
          executeHardcodedInterrogation(deviceInfo, clients)
            .foreach { _ =>
              logCommandExecution(executeCommand(command, deviceInfo, clients))
            }
        }
      }
    }
  }

  private def executeHardcodedInterrogation(deviceInfo: DeviceInfo, clients: ClientActors): Try[DeviceInfo] = {
    // Runs the built-in commands with the basic strategy and 0 as the time argument, whereas
    // runDirectory passes the current clock. Try catches an Await timeout or a thrown error, which
    // the second branch of transform handles.
    Try(executeInterrogationCommands(new CollectorCommands(HardcodedCommandsFactory.createAll), deviceInfo, 0, clients, BasicInterrogation))
      .transform(
        interrogationResult => {
          // Success here means at least one command succeeded, whatever the interrogator's own
          // result type. Tags from the interrogation override device tags that share a key,
          // because the right side of ++ wins.
          if (interrogationResult.successes.nonEmpty) {
            Success(deviceInfo.copy(tags = deviceInfo.tags ++ interrogationResult.tags))
          } else {
            // Each failed command is logged with its name and cause before a single GenericFailure
            // is returned.
            interrogationResult.failures.foreach { fail =>
              logger.error(s"Couldn't connect to device '${deviceInfo}'. cmd=[${fail.commandName}]", fail.cause)
            }
            logger.error("Interrogation failed - no tags found. Consider re-running with --verbose.")
            Failure(GenericFailure(s"Failure to communicate with device $deviceInfo"))
          }
        }, t => {
          // Reached when executeInterrogationCommands threw, for example on an ask timeout, rather
          // than returned a result.
          logger.error(s"Couldn't connect to device '$deviceInfo'.", t)
          logger.error("Interrogation failed - no tags found. Consider re-running with --verbose.")
          Failure(GenericFailure(s"Failure to communicate with device $deviceInfo"))
        }
      )
  }

  /**
   * Creates a test case from a parsing input, including the expected results of the parsing code
   * executed against the input. The test case will be added to the test suite of the specified source file.
   * @param sourceFile The source file containing parsing code.
   * @param inputFile The source file containing the input.
   * @param caseName The name of the added test case.
   * @param timeout Timeout for parsing execution.
   */
  def createTest(sourceFile: File, inputFile: File, caseName: String, timeout: FiniteDuration): Unit = {
    // A missing input logs an error and creates no test case; otherwise the tester records the
    // case under caseName in the source file's suite.
    readInput(inputFile).foreach(input => parsingTester.createTestCase(sourceFile.toPath, input, caseName, timeout))
  }

  /**
   * Runs the parsing code test suite specified in the source file.
   * @param sourceFile The source file containing parsing code.
   * @param timeout Timeout for parsing execution.
   */
  def test(sourceFile: File, specificCase: Option[String], timeout: FiniteDuration): Unit = {
    parsingTester.runTest(sourceFile.toPath, timeout, specificCase = specificCase)
  }

  /**
   * Cleans up any resources used by the underlying actor system.
   */
  def terminate(): Unit = {
    // Starts actor-system shutdown without waiting for it to finish; the returned Future is
    // ignored.
    system.terminate()
  }

  private def readInput(inputFile: File): Option[CommandParsingInput] = {
    // The DAO is given the absolute path, so relative input paths are resolved against the working
    // directory.
    parsingInputDao.read(inputFile.getAbsolutePath) match {
      case Some(input) =>
        Some(input)
      case None =>
        logger.error(s"No input found in $inputFile")
        None
    }
  }

  private def compileSingleCommand(sourceFile: File): Try[CollectorCommand] = {
    logger.info(s"Compiling '$sourceFile'")

    val source = scala.io.Source.fromFile(sourceFile)
    // try/finally closes the file even when reading throws. Lines are joined with a newline, so a
    // trailing newline in the file is dropped.
    val sourceText = try source.getLines().mkString("\n") finally source.close()
    val compiledSource = commandsCompiler.compile(sourceText)

    // Only logs the compile error; the method still returns the failed Try to the caller.
    compiledSource.failed.foreach { failure =>
      logger.error("Couldn't compile source file", failure)
      Failure(failure)
    }

    compiledSource
  }

  /**
   * Shared result printer for parseOnly and single-file device runs.
   */
  private def logCommandExecution(result: Try[CommandExecutionResult]): Unit = result match {
    case Success(r) =>
      logCommandSuccessfulResult(r)
    case Failure(e) =>
      logger.error(s"Command execution failure", e)
  }

  private def logCommandSuccessfulResult(result: CommandExecutionResult): Unit = {
    logger.info("Command output:")

    result match {
      // Interrogation output is printed as one "key = value" line per tag.
      case InterrogationCommandExecutionResult(tags, _) =>
        logger.info(s"Found ${tags.size} tags:")
        tags.foreach { item =>
          logger.info(s"${item._1} = ${item._2}")
        }
      case MonitoringCommandExecutionResult(metrics, _) =>

        logger.info(s"Found ${metrics.size} metrics:")
        metrics.foreach { metric =>
          // A metric without an im.name tag gets only a warning and its value is not printed.
          metric.tags.get("im.name") match {
            case Some(metricName) =>
              val tagsToIgnore = Seq(
                Metric.MetricNameTag,
                Metric.TsDataTypeTag,
                Metric.TsStepTag,
                "step",
                LiveConfigTags.DISPLAY_TYPE_TAG,
                LiveConfigTags.LIVE_CONFIG_TAG,
                LiveConfigTags.IDENTITY_TAGS_TAG,
                LiveConfigTags.DISPLAY_NAME_TAG)

              // Internal, type and display tags are hidden so that only identifying tags appear.
              // For example, tags {im.name, step, iface=eth0} print as "iface = eth0".
              val tags = metric.tags.filterKeys(key => !tagsToIgnore.contains(key))
              .map { item =>
                s"${item._1} = ${item._2}"
              }.mkString(", ")

              val metricValS = metric.value match {
                // Right-aligned in a 15-character field with two decimals, so 3.14159 prints as
                // eleven spaces followed by 3.14.
                case d: Double => f"$d%15.2f"
                case s: org.json4s.JsonAST.JValue =>
                  import org.json4s.jackson.JsonMethods._
                  pretty(render(s))
                case s: spray.json.JsValue =>
                  import org.json4s.jackson.JsonMethods._
                  // A spray-json value is printed compactly and reparsed with json4s, so both JSON
                  // libraries share the json4s pretty printer.
                  val reparsed = parse(s.compactPrint)
                  pretty(render(reparsed))
                // Any other value type is interpolated through its toString.
                case _ => metric.value
              }
              logger.info(s"""Metric Name: $metricName ||| Tags: $tags ||| Value: $metricValS""")
            case None =>
              logger.warn("Warning: im.name tag not found!")
          }
        }
      case _ => logger.info(s"$result")
    }
    logger.info("")
  }

  private def runDirectory(sourcesDirectory: File, deviceInfo: DeviceInfo, clients: ClientActors) = {
    // The knowledge base is rooted at the directory's absolute path, and its entities are reloaded
    // before getCommands is called below.
    val kb = knowledgeBaseFactory.create(sourcesDirectory.toPath.toAbsolutePath.toString)

    logger.info(s"Compiling sources in '$sourcesDirectory'")
    kb.reloadKbEntities()

    logger.info(s"Running interrogation commands")
    // Unlike the single-file path, this uses the full interrogation strategy over the knowledge
    // base's commands and passes the current time in milliseconds.
    val interrogationResults = executeInterrogationCommands(kb.getCommands(), deviceInfo, System.currentTimeMillis(), clients, FullInterrogation)
    interrogationResults match {
      case InterrogationExecutionsSuccess(_, _, _) =>
        logger.info(s"Interrogation success. Tags found: ${interrogationResults.tags}")
      case InterrogationExecutionsFailure(_, _, _, e) =>
        logger.error(s"Interrogation failed. Tags found: ${interrogationResults.tags}", e)
    }
    logInterrogationSuccesses(interrogationResults.successes)

    logFailures("Interrogation", interrogationResults.failures)

    // Monitoring runs only after a successful interrogation. It sees device tags merged with the
    // interrogation tags, and on a shared key the interrogation value wins because it is on the
    // right of ++.
    if (interrogationResults.isSuccess) {
      logger.info(s"Running monitoring commands")
      val monitoringResults = executeMonitoringCommands(kb, deviceInfo.copy(tags = deviceInfo.tags ++ interrogationResults.tags), clients)
      if (monitoringResults.successfulResults.isEmpty) {
        logger.info("No monitoring results")
      } else {
        logMonitoringResults(monitoringResults)
      }

      // Monitoring failures are reported even when some commands succeeded.
      logFailures("monitoring", monitoringResults.failures)
    }
  }

  private def logFailures(commandType: String, failures: Set[CommandFailure]): Unit = {
    if (failures.isEmpty) {
      logger.info(s"No $commandType commands failed")
    } else {
      val header = s"The following $commandType commands failed:\n"
      val lines = failures.map(failure => {
        // Walks the cause chain until getCause returns null and joins the messages. For example,
        // an error whose cause says "timeout" prints as "<outer message> --- timeout"; a null
        // message prints as "null".
        Iterator.iterate[Throwable](failure)(_.getCause)
          .takeWhile(_ != null)
          .map(_.getMessage)
          .mkString(" --- ")
      })

      logger.info(header + lines.mkString("\n"))
    }
  }

  private def logMonitoringResults(monitoringResults: MonitoringExecutionsResult): Unit = {
    logger.info("Monitoring result:")
    monitoringResults.successfulResults.foreach {
        case (commandName, result) =>
        logger.info(s"Command: '$commandName'")
        logCommandSuccessfulResult(result)
    }
  }

  private def logInterrogationSuccesses(successes: Map[String, Map[String, String]]): Unit = {
    val header = s"Interrogation commands successes:\n"
    val interrogationResultLines = successes.map {
      case (commandName,tags) => s"Command: '$commandName' output: $tags"
    }
    logger.info(header + interrogationResultLines.mkString("\n"))
  }

  private def executeInterrogationCommands(commands: CollectorCommands, deviceInfo: DeviceInfo, time: Long, clients: ClientActors, interrogationStrategy: InterrogationStrategy): InterrogationExecutionsResult = {
    // The same duration serves as the ask timeout and the Await limit below. The empty measurer
    // turns off metric measurement for the interrogator and its workers.
    implicit val timeout = Timeout(interrogationTimeout)
    // we don't care about metrics measurement in command runner
    implicit val metricMeasurer = EmptyMeasurer

    // A random UUID keeps actor names unique across repeated runs against the same IP. The filter
    // and exclusion set let every command through.
    val interrogator = system.actorOf(
      Interrogator.props(
        strategy = interrogationStrategy,
        device = deviceInfo,
        workersBuilder = (parent: ActorRefFactory) => WorkersFactory.create(deviceInfo, clients, recorder)(parent),
        overSizedCommandFilter = _ => false,
        excludedCommandNames = Set.empty),
      s"interrogator-${deviceInfo.ipAddress}-${java.util.UUID.randomUUID()}")

    val interrogationResultFuture = {
      (interrogator ? Interrogator.StartInterrogation(commands))
        .mapTo[Interrogator.InterrogatorResult]
    }

    def translateSuccesses(successes: List[CollectionCommandSuccess]): Map[String, Map[String, String]] = {
      // Each success is assumed to carry an interrogation result; the cast throws otherwise. If
      // two successes share a command name, toMap keeps the last one.
      successes.map(s => (s.command.meta.name, s.commandResult.asInstanceOf[InterrogationCommandExecutionResult].tags)).toMap
    }

    def translateFailures(failures: List[CollectionCommandFailure]): Set[CommandFailure] = {
      failures.map(failure => failure.failure).toSet
    }

    // The finally block stops the interrogator whether the result arrived, failed or timed out. A
    // TimeoutException from Await propagates to the caller.
    try Await.result(interrogationResultFuture, interrogationTimeout) match {
      case s: Interrogator.InterrogatorSuccessResult =>
        InterrogationExecutionsSuccess(s.tags, translateSuccesses(s.successes), translateFailures(s.failures))
      case f: Interrogator.InterrogatorFailedResult =>
        InterrogationExecutionsFailure(f.tags, translateSuccesses(f.successes), translateFailures(f.failures), f.t)
    } finally system.stop(interrogator)
  }

  private def executeMonitoringCommands(kb: daldatix.collector.knowledge.KnowledgeBase, deviceInfo: DeviceInfo, clients: ClientActors): MonitoringExecutionsResult = {
    // Only monitoring commands that match the merged device tags are selected.
    val commands = kb.getCommands().getMonitoring(deviceInfo.tags)
    // One timeout covers the whole batch, because all commands run at once and are awaited
    // together.
    val timeoutDuration = calcTotalTimeout(commands)
    implicit val timeout = Timeout(timeoutDuration)

    // Each command gets its own uniquely named actor, which andThen stops once its reply or
    // failure arrives.
    val results = commands.map(command => {
      logger.info(s"Running '${command.meta.name}'")

      val executor = system.actorOf(
        CommandActor.props(clients, recorder)(EmptyMeasurer),
        s"${CommandActor.name(deviceInfo.deviceId, command.meta.name)}-${java.util.UUID.randomUUID()}")

      (executor ? CommandActor.ExecuteCommand(command, deviceInfo)).mapTo[daldatix.collector.actors.messages.CollectionCommandResultMessage]
        .andThen { case _ => system.stop(executor) }
    })

    // Replies are split by message type into successes and failure causes. A failed ask fails the
    // whole sequence, and Await rethrows it.
    val resultFuture = Future.sequence(results).map { messages =>
      val successes = messages.collect { case s: CollectionCommandSuccess => s }
      val failures = messages.collect { case f: CollectionCommandFailure => f.failure }

      MonitoringExecutionsResult(
        successfulResults = successes.map { commandResult =>
          // A success whose result is not a monitoring result ends in a MatchError, which fails
          // the future. Results are keyed by command name, so a repeated name keeps one entry.
          commandResult.commandResult match {case m: MonitoringCommandExecutionResult => (commandResult.command.meta.name, m)}
        }.toMap,
        failures = failures
      )
    }

    // Blocks up to the computed total; a timeout is thrown out of runDirectory.
    Await.result(resultFuture, timeoutDuration)
  }

  private def executeCommand(command: CollectorCommand, deviceInfo: DeviceInfo, clients: ClientActors): Try[CommandExecutionResult] = {
    // The timeout scales with this command's step count, with a floor from calcTotalTimeout.
    val timeoutDuration = calcTotalTimeout(Set(command))
    implicit val timeout = Timeout(timeoutDuration)

    try {
      logger.info(s"Running '${command.meta.name}'")

      // A unique name: the same command may run again (several sources), and a stopped actor's
      // name stays taken until it has terminated.
      val executor = system.actorOf(
        CommandActor.props(clients, recorder)(EmptyMeasurer),
        s"${CommandActor.name(deviceInfo.deviceId, command.meta.name)}-${java.util.UUID.randomUUID()}")

      // mapTo fails the future if the reply has another type. andThen stops the actor on both
      // success and failure before the reply is turned into a Try.
      val resFuture = (executor ? CommandActor.ExecuteCommand(command, deviceInfo))
        .mapTo[daldatix.collector.actors.messages.CollectionCommandResultMessage]
        .andThen { case _ => system.stop(executor) }
        .map {
        case success: CollectionCommandSuccess => Success(success.commandResult)
        case failure: CollectionCommandFailure => Failure(failure.failure)
      }

      Await.result(resFuture, timeoutDuration)
    } catch {
      // An ask or Await timeout, or any other non-fatal error, is wrapped as a CommandFailure
      // named after the command instead of being thrown.
      case NonFatal(e) =>
        Failure(CommandFailure(
          command.meta.name,
          GenericFailure("An unexpected error occurred", Some(e))))
    }
  }

  /**
   * Any reply other than CredentialsCleared leaves the flatMap match unmatched, so the future
   * fails with a MatchError.
   */
  private def updateCredentialsManager(credentials: Set[Credentials])(implicit askTimeout: Timeout): Future[CredentialsStoreResponse] = {
    (credentialsManager ? RemoveAllCredentials).mapTo[CredentialsStoreResponse].flatMap {
      case CredentialsCleared =>
        (credentialsManager ? PlaceCredentialsSets(Seq(CredentialSet(Some(1), "", credentials.toSeq, Seq(SubnetWithId(None, Subnet("0.0.0.0/0"))))), System.currentTimeMillis())).mapTo[CredentialsStoreResponse]
    }
  }

  private def calcTotalTimeout(commands: Set[CollectorCommand]): FiniteDuration = {
    val minTimeout: FiniteDuration = 5 seconds
    def max(d1: FiniteDuration, d2: FiniteDuration): FiniteDuration = {
      if (d1 > d2) d1 else d2
    }

    // Total steps times the per-step timeout, but never below 5 seconds. For example, commands
    // with 2, 1 and 4 steps and a 10-second step timeout give 70 seconds, while commands with no
    // steps give 5 seconds.
    max(commands.foldLeft(0)((sum, command) => sum + command.steps.size) * stepTimeout, minTimeout)
  }

}

/**
 * Companion holding a stub DSL compiler and the private result types that the runner's device
 * methods exchange.
 */
object CommandRunner {

  /**
   * Compilation always succeeds. It wraps the DSL text in an operation that needs no tags and
   * whose toString echoes the text.
   */
  private class DummyRemoteOperationDslCompiler(output: String) extends RemoteOperationDslCompiler[String] {

    override def compile(dsl: String): Try[RemoteOperation] = {
      Try(new RemoteOperation {
        override def requiredTags: Map[String, String] = Map()

        override def toString: String = s"DummyRemoteOperation: ($dsl)"
      })
    }

    override def outputType: TypeTag[String] = typeTag[String]
  }

  /**
   * Interrogation outcome shared by both result cases: the merged tags, the tags per successful
   * command name, and the failures.
   */
  private sealed trait InterrogationExecutionsResult {
    val tags: Map[String, String]

    val successes: Map[String, Map[String, String]]

    val failures: Set[CommandFailure]

    def isSuccess: Boolean
  }

  /**
   * Built from the interrogator's success result; isSuccess is what allows monitoring to start in
   * runDirectory.
   */
  private case class InterrogationExecutionsSuccess(tags: Map[String, String], successes: Map[String, Map[String, String]], failures: Set[CommandFailure] = Set()) extends InterrogationExecutionsResult {
    override def isSuccess: Boolean = true
  }

  /**
   * Also carries the interrogator's throwable, which runDirectory logs with the tags collected so
   * far.
   */
  private case class InterrogationExecutionsFailure(tags: Map[String, String] = Map(), successes: Map[String, Map[String, String]] = Map(), failures: Set[CommandFailure] = Set(), failure: Throwable) extends InterrogationExecutionsResult {
    override def isSuccess: Boolean = false
  }

  /**
   * Monitoring outcome keyed by command name, together with the failures gathered from all
   * commands.
   */
  private case class MonitoringExecutionsResult(successfulResults: Map[String, MonitoringCommandExecutionResult] = Map(), failures: Set[CommandFailure] = Set())

}

/**
 * Wires up a runner and its dependencies; every call builds a new actor system, which terminate
 * shuts down.
 */
class CommandRunnerFactory {

  /**
   * Creates an instance of the command runner.
   * @param logger The logger used by the command runner that will output an execution log.
   * @param recorder The command recorder used for remote operation recording.
   * @param config The collector configuration object.
   * @return A command runner instance.
   */
  def create(logger: Logger, recorder: Option[CommandRecorder], config: Configuration): CommandRunner = {
    // The materializer, the credentials manager and the parser executor all live on this system.
    val system = ActorSystem("Command-Runner")
    implicit val materializer = ActorMaterializer()(system)
    implicit val metricMeasurer = EmptyMeasurer
    // This one ActorRef is passed to both the runner and the client factory, so credentials the
    // runner stores are the ones its clients use.
    val credentialsManager = system.actorOf(CredentialsManager.props)
    // A single compiler instance is shared by the tester and the runner, so test runs and parse
    // runs compile source the same way.
    val compiler = CollectorCommandDslCompilerFactory.createFullCompiler()
    val executor = new CommandParserExecutor(system)
    val tester = new CommandParsingTester(logger, new FileCommandParsingTestDao(new FileCommandParsingInputDao), compiler, executor)

    new CommandRunner(
      logger = logger,
      recorder = recorder,
      system = system,
      commandsCompiler = compiler,
      parsingInputDao = new FileCommandParsingInputDao,
      parserExecutor = executor,
      parsingTester = tester,
      credentialsManager = credentialsManager,
      knowledgeBaseFactory = new KnowledgeBaseFactory,
      clientActorsFactory = new ClientActorsFactory(credentialsManager, CollectionProperties.apply(), config),
      interrogationTimeout = config.getDuration("command-runner.interrogation-timeout"),
      stepTimeout = config.getDuration("command-runner.command-step-timeout"),
      materializer = materializer
    )
  }
}
