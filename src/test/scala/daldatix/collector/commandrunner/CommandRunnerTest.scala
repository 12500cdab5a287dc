/*
 * Runs the command runner the way a user does, through its argument parser, logger factory and
 * runner factory, and checks the text of each run's log. The helpers `run` and `memoryCommand` are
 * shared with other tests. The tests cover parse-only output, argument errors found before
 * running, repeated credential options, and stored test cases created and then run against a
 * changed expected output. They also check the logging setup and how the executor uses the
 * recorder it is given.
 */
package daldatix.collector.commandrunner

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}

import akka.actor.ActorSystem
import ch.qos.logback.classic.{Level, Logger}
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import com.daldatix.cli.CliAppLoggerFactory
import com.daldatix.collector.clients.SshUsernamePasswordCredentials
import daldatix.collector.commands.dsl.CollectorCommandDslCompilerFactory
import daldatix.collector.recording.SiftCommandRecorder
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * The command runner as a user runs it; each run logs into its own file (-o), which is returned.
 */
object CommandRunnerTest {
  /**
   * Appends `-o` with a new temporary file on every call, so no two runs share a log, then returns
   * that file's whole content as UTF-8.
   */
  def run(args: String*): String = {
    val out = Files.createTempFile("runner", ".log")
    new CommandRunnerApp(new CommandRunnerArgsParser(), new CliAppLoggerFactory(), new CommandRunnerFactory()).run((args ++ Seq("-o", out.toString)).toArray)
    new String(Files.readAllBytes(out), UTF_8)
  }

  /** The built-in linux-memory command, copied to `dir`. */
  def memoryCommand(dir: Path): Path = {
    // createDirectories accepts nested paths such as src/linux and directories that already exist.
    Files.createDirectories(dir)
    val file = dir.resolve("x.ind")
    // Files.copy does not replace an existing target, so each directory gets the memory command
    // only once.
    Files.copy(getClass.getResourceAsStream("/kb/parsers/linux/linux-memory.ind"), file)
    file
  }
}

class CommandRunnerTest {
  import CommandRunnerTest._

  /**
   * JUnit creates a new instance for each test by default, so each test starts with its own empty
   * directory.
   */
  private val dir = Files.createTempDirectory("runner")

  @Test def parseOnlyPrintsTheMetricsOfTheInput(): Unit = {
    val command = memoryCommand(dir).toString
    val input = Files.write(dir.resolve("meminfo"), "MemTotal: 2048 kB\nMemAvailable: 1024 kB\n".getBytes(UTF_8)).toString
    // The value is right-aligned with two decimals, which is why the expected text keeps its run
    // of spaces.
    assertTrue(run("parse-only", command, "-f", input).contains("Metric Name: memory-total ||| Tags: unit = kB ||| Value:         2048.00"))
    // `-r` passes the raw input text inline instead of a file.
    assertTrue(run("parse-only", command, "-r", "SwapFree: 7 kB").contains("Metric Name: swap-free ||| Tags: unit = kB ||| Value:            7.00"))
  }

  @Test def argumentErrorsAreReportedBeforeRunning(): Unit = {
    val parser = new CommandRunnerArgsParser()
    // A missing `-f` file makes parseArgs return None before anything is run.
    assertEquals(None, parser.parseArgs(Seq("parse-only", memoryCommand(dir).toString, "-f", dir.resolve("missing").toString)))
    // The test mode with no sub-action is also rejected.
    assertEquals(None, parser.parseArgs(Seq("test")))
  }

  @Test def credentialOptionsMayBeRepeated(): Unit = {
    val config = new CommandRunnerArgsParser().parseArgs(Seq("full-command", memoryCommand(dir).toString, "127.0.0.1", "--ssh", "u,wrong", "--ssh", "u,right"))
    // Both `--ssh` options are kept as separate credentials, each with an empty third field, so
    // the runner can try them in turn.
    assertEquals(Set(SshUsernamePasswordCredentials("u", "wrong", ""), SshUsernamePasswordCredentials("u", "right", "")), config.get.fullCommand.credentials)
  }

  @Test def storedTestCasePassesUntilItsExpectedOutputChanges(): Unit = {
    // The command sits at src/linux/x.ind, so its stored case is expected under
    // test/linux/x/case1, as the path at 171 shows.
    val command = memoryCommand(dir.resolve("src/linux")).toString
    Files.createDirectories(dir.resolve("test"))
    val input = Files.write(dir.resolve("meminfo"), "MemTotal: 2048 kB\n".getBytes(UTF_8)).toString
    run("test", "create", command, "case1", input)
    assertTrue(run("test", "run", command).contains("has been completed successfully"))
    // No case2 was created, so running only that case must not report success.
    assertFalse(run("test", "run", command, "-c", "case2").contains("has been completed successfully"))

    val expected = dir.resolve("test/linux/x/case1/output.json")
    // Changing 2048 to 4096 in the stored expected output makes the stored case disagree with what
    // the parser produces.
    Files.write(expected, new String(Files.readAllBytes(expected), UTF_8).replace("2048", "4096").getBytes(UTF_8))
    assertTrue(run("test", "run", command, "-c", "case1").contains("Result doesn't have the same metrics as expected"))
  }

  @Test def commandDirectlyInSrcHasItsTestBesideSrc(): Unit = {
    // Here the command is directly in src, without a subdirectory, and its test must still be
    // found.
    val command = memoryCommand(dir.resolve("src")).toString
    Files.createDirectories(dir.resolve("test"))
    run("test", "create", command, "case1", Files.write(dir.resolve("meminfo"), "MemTotal: 2048 kB\n".getBytes(UTF_8)).toString)
    assertTrue(run("test", "run", command).contains("has been completed successfully"))
  }

  @Test def libraryLoggerLinesAreWrittenOnce(): Unit = {
    val library = LoggerFactory.getLogger("some.library.part")
    val out = Files.createTempFile("runner", ".log")
    // After the runner's logger is created, a line from an unrelated library logger must reach the
    // output file exactly once, not once for each appender.
    new CliAppLoggerFactory().createLogger("CommandRunner", "command-runner/logback-commandrunner.xml", false, Some(out.toFile))
    library.error("library failure")
    assertEquals(1, "library failure".r.findAllIn(new String(Files.readAllBytes(out), UTF_8)).size)
  }

  @Test def eachRunIsRecordedByTheRecorderItIsGiven(): Unit = {
    val system = ActorSystem("executor-test")
    try {
      // Compiles the copied memory command directly instead of going through the runner.
      val command = CollectorCommandDslCompilerFactory.createFullCompiler().compile(new String(Files.readAllBytes(memoryCommand(dir)), UTF_8)).get
      val executor = new CommandParserExecutor(system)
      // Two runs use one executor, each with its own logger and list appender. One event per
      // logger shows that each run records through the recorder passed to it, not through one kept
      // from an earlier run.
      val records = Seq("first", "second").map { name =>
        val records = new ListAppender[ILoggingEvent]
        records.start()
        val logger = LoggerFactory.getLogger(s"executor-test-$name").asInstanceOf[Logger]
        logger.setLevel(Level.INFO)
        logger.addAppender(records)
        // `.get` makes the test fail if execution fails or takes longer than 10 seconds.
        executor.execute(command, CommandParsingInput.fromRaw("MemTotal: 1 kB"), 10.seconds, Some(new SiftCommandRecorder(logger))).get
        records.list.size
      }
      assertEquals(Seq(1, 1), records)
    } finally Await.ready(system.terminate(), 10.seconds)
  }
}
