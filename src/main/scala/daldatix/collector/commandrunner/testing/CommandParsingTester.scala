package daldatix.collector.commandrunner.testing

import java.nio.file.{Path, Paths}
import java.time.ZoneId
import java.util.TimeZone

import akka.actor.ActorSystem
import com.daldatix.metrics.{ComplexMetric, DoubleMetric, Metric}
import com.typesafe.scalalogging.Logger
import daldatix.collector.commandrunner.{CommandParserExecutor, CommandParsingInput, FileCommandParsingInputDao}
import daldatix.collector.commands.dsl.{CollectorCommandDslCompiler, CollectorCommandDslCompilerFactory}
import daldatix.collector.commands.execution.{CommandExecutionResult, InterrogationCommandExecutionResult, MonitoringCommandExecutionResult}
import org.joda.time.DateTimeZone

import scala.concurrent.duration.FiniteDuration
import scala.io.Source
import scala.util.control.NonFatal
import scala.util.{Failure, Success}

/**
 * A utility used for testing the parsing of a collector command.
 */
class CommandParsingTester(logger: Logger, testDao: FileCommandParsingTestDao, commandsCompiler: CollectorCommandDslCompiler, parsingExecutor: CommandParserExecutor) {

  /**
   * Create a new test case from the given input: compiles the command, executes the parsing routine against the
   * given input and stores the input together with the result.
   * @param commandPath The path to the command file.
   * @param input       The input metadata.
   * @param caseName    The name of the test case.
   */
  def createTestCase(commandPath: Path, input: CommandParsingInput, caseName: String, timeout: FiniteDuration): Unit = {
    logger.info(s"Preparing test case '$caseName' for command '$commandPath'")

    try {
      val commandDsl = readCommandDsl(commandPath)
      // A compile or execution Failure is thrown by .get and only logged below, so the caller
      // cannot tell whether the test case was written.
      val command = commandsCompiler.compile(commandDsl).get
      val result = parsingExecutor.execute(command, input, timeout, None).get

      // Stores the JVM default zone id so that runTest can replay this case under the same zone it
      // was recorded in.
      val testCase = CommandParsingTestCase(caseName, TimeZone.getDefault().toZoneId.getId, input, result)

      // Write the test case to the file
      testDao.writeTestCase(commandPath, testCase)

      logger.info("Successfully prepared test case")
    } catch {
      // Errors are logged but not rethrown.
      case NonFatal(e) =>
        logger.error("Failed to prepare test case", e)
    }
  }

  @throws[AssertionError]
  def runTest(commandPath: Path,
              timeout: FiniteDuration,
              test: Option[CommandParsingTest] = None,
              specificCase: Option[String] = None): Unit = {
    logger.info(s"Running test for command '$commandPath'")

    try {
      // An explicitly passed test takes precedence over the descriptor stored next to the command.
      val actualTest = test.
        orElse(testDao.read(commandPath)).
        getOrElse(throw new AssertionError("Failed to read test (test descriptor file is missing?)"))

      // A case name that matches no stored case is a failure, not an empty run.
      specificCase.filterNot(name => actualTest.cases.exists(_.name == name)).foreach { name =>
        throw new AssertionError(s"No test case named '$name'")
      }

      val commandDsl = readCommandDsl(commandPath)
      val command = commandsCompiler.compile(commandDsl) match {
        case Failure(e) => throw new AssertionError("Command failed to compile", e)
        case Success(c) => c
      }

      // Run each test case and execute the command parsing against the test case's input, then evaluate the outcome
      for {
        testCase <- actualTest.cases
        // With no specificCase every case runs; otherwise only the named case, checked above.
        if specificCase.isEmpty || specificCase.contains(testCase.name)
      } {
        logger.info(s"Running test case '${testCase.name}'")

        withTimezone(testCase.timezoneId) {
          parsingExecutor.execute(command, testCase.input, timeout, None) match {
            case Failure(e) => throw new AssertionError("Parsing failed", e)
            case Success(result) =>
              // Make sure the result is as expected
              assertResult(testCase.expectedResult, result)
          }
        }
      }

      logger.info(s"Test of command '$commandPath' has been completed successfully")
    } catch {
      // NonFatal also matches AssertionError, so this case must come first to keep the original
      // message instead of wrapping it again.
      case e: AssertionError => throw e
      // Read and compile errors, and any other exception, are reported as a test failure.
      case NonFatal(e) => throw new AssertionError("Test failed due to an unexpected error", e)
    }
  }

  private def readCommandDsl(commandPath: Path): String = {
    // Lines are rejoined with "\n", so the result has no trailing newline.
    val source = Source.fromFile(commandPath.toFile)
    try source.getLines().mkString("\n") finally source.close()
  }

  /**
   * Sets both the java.util and Joda defaults, since parsing code may read either, and restores
   * the previous zone in finally even when an assertion fails.
   */
  private def withTimezone[A](timezoneId: String)(operation: => A): A = {
    def setTimezone(id: String): Unit = {
      val timezone = TimeZone.getTimeZone(ZoneId.of(id))

      TimeZone.setDefault(timezone)
      DateTimeZone.setDefault(DateTimeZone.forTimeZone(timezone))
    }

    // Captured before switching so it can be restored afterwards.
    val currentTimezoneId = TimeZone.getDefault.getID

    try {
      setTimezone(timezoneId)
      operation
    } finally {
      setTimezone(currentTimezoneId)
    }
  }

  /**
   * Assert that the parsing result we got is as expected.
   */
  @throws[AssertionError]
  private def assertResult(expected: CommandExecutionResult, actual: CommandExecutionResult): Unit = {
    (expected, actual) match {
      case (e: InterrogationCommandExecutionResult, a: InterrogationCommandExecutionResult) =>
        // Compare tags and make sure they are as expected
        val expectedTags = e.tags
        val actualTags = a.tags

        if (expectedTags != actualTags) throw new AssertionError(
          s"Result doesn't have the same tags as expected. Expected: $expectedTags, but got: $actualTags")

      case (e: MonitoringCommandExecutionResult, a: MonitoringCommandExecutionResult) =>
        def normalize(metrics: Set[Metric]): Set[Metric] = {
          def filterTags(tags: Map[String, String]): Map[String, String] =
            tags.filterKeys(x => !CommandParsingTester.IGNORED_METRIC_TAGS.contains(x))

          // Timestamps are zeroed because they depend on when the parse ran, and ignored tags are
          // dropped so stored and fresh results compare equal.
          metrics.map(_.withTimestamp(0L)).map {
            case dm: DoubleMetric => dm.copy(tags = filterTags(dm.tags))
            case cm: ComplexMetric => cm.copy(tags = filterTags(cm.tags))
          }
        }

        // Compare metrics and make sure they are as expected
        val expectedMetrics = normalize(e.metrics)
        val actualMetrics = normalize(a.metrics)

        if (expectedMetrics != actualMetrics) throw new AssertionError(
          s"Result doesn't have the same metrics as expected. Expected: $expectedMetrics, but got: $actualMetrics")

      // Covers mismatched kinds, such as interrogation versus monitoring.
      case (e, a) =>
        throw new AssertionError(
          s"Result is not of the expected type. Expected: ${e.getClass}, but got: ${a.getClass}")
    }
  }
}

object CommandParsingTester {
  private val IGNORED_METRIC_TAGS = Set("im.metric-type")

  def apply(logger: Logger, system: ActorSystem, repositoryPath: Option[String] = None) = {
    val testDao = new FileCommandParsingTestDao(new FileCommandParsingInputDao(), repositoryPath.map(Paths.get(_)))
    val commandsCompiler = CollectorCommandDslCompilerFactory.createFullCompiler()
    val parsingExecutor = new CommandParserExecutor(system)

    new CommandParsingTester(logger, testDao, commandsCompiler, parsingExecutor)
  }
}
