/*
 * Builds a knowledge base from the built-in commands plus a directory of .ind files, and queries
 * it by device tags, by command name and by whether a command is a resource command. It also
 * checks the loader actor, which reloads when the directory changes, and the knowledge log, which
 * records compile failures. Commands from the directory replace built-ins of the same name, while
 * broken or non-.ind files leave the rest loaded.
 */
package daldatix.collector.knowledge

import java.nio.file.{Files, Path}

import akka.actor.ActorSystem
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import com.daldatix.instrument.measures.EmptyMeasurer
import daldatix.collector.commands.parsing.{CollectorParser, InterrogationParserResult}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

class KnowledgeBaseTest {
  /**
   * Writes a monitoring command with an SSH `df -P` step, the given name and description, and by
   * default a requirement of os.name=linux.
   */
  private def write(dir: Path, file: String, name: String, description: String = "", requires: String = "{equals: {os.name: linux}}"): Unit =
    Files.write(dir.resolve(file),
      s"""meta: {name: $name, type: monitoring, description: "$description", requires: $requires}
         |steps:
         |  - remote: {ssh: "df -P"}
         |    parse: {awk: '{ print }'}
         |""".stripMargin.getBytes("UTF-8"))

  private def names(commands: Set[daldatix.collector.commands.CollectorCommand]) = commands.map(_.meta.name)

  @Test def loadsBuiltInsAndDirectoryAndAnswersByTags(): Unit = {
    val dir = Files.createTempDirectory("kb")
    Files.createDirectories(dir.resolve("linux"))
    write(dir.resolve("linux"), "memory.ind", "linux-memory", "overridden")
    write(dir, "disk.ind", "linux-disk", requires = "{and: [{equals: {os.name: linux}}, {not-equals: {vendor: alpine}}]}")
    write(dir, "hardcoded.ind", "ssh-interrogation")
    // Invalid YAML and a .txt file sit beside the valid files and must not stop them from loading.
    Files.write(dir.resolve("broken.ind"), "meta: [".getBytes("UTF-8"))
    Files.write(dir.resolve("notes.txt"), "not a command".getBytes("UTF-8"))

    val kb = new KnowledgeBaseFactory().create(dir.toString)
    // The commands are only loaded by this call.
    kb.reloadKbEntities()
    val commands = kb.getCommands()

    // With no tags, only the two hard-coded connectivity interrogations apply.
    assertEquals(Set("ssh-interrogation", "https-interrogation"), names(commands.getInterrogation(Map())))
    // The ssh tag adds the built-in linux-interrogation.
    assertEquals(Set("ssh-interrogation", "https-interrogation", "linux-interrogation"), names(commands.getInterrogation(Map("ssh" -> "true"))))
    // The hardcoded interrogations turn a working connection into the tag the remote operations require
    val connectivity = commands.getInterrogation(Map()).map(c => c.meta.name -> c.steps.head.parser.asInstanceOf[CollectorParser[Boolean]]).toMap
    // The hard-coded parsers take a Boolean: true gives ssh=true for the SSH one, and false gives
    // no tags.
    assertEquals(Map("ssh" -> "true"), connectivity("ssh-interrogation").parse(true, 0, Map()).get.asInstanceOf[InterrogationParserResult].tags)
    assertEquals(Map(), connectivity("https-interrogation").parse(false, 0, Map()).get.asInstanceOf[InterrogationParserResult].tags)
    // The directory's linux-memory replaces the built-in one; SSH commands need the ssh tag
    assertEquals(Set(), names(commands.getMonitoring(Map("os.name" -> "linux"))))
    assertEquals(Set("linux-memory", "linux-load-average", "linux-disk"), names(commands.getMonitoring(Map("ssh" -> "true", "os.name" -> "linux"))))
    // vendor=alpine fails the not-equals part of linux-disk's requirement and drops only that
    // command.
    assertEquals(Set("linux-memory", "linux-load-average"), names(commands.getMonitoring(Map("ssh" -> "true", "os.name" -> "linux", "vendor" -> "alpine"))))
    // The description "overridden" proves that the name query returns the directory's version.
    assertEquals(Set("overridden"), commands.query(KbCommandNameQueryCriteria("linux-memory")).map(_.meta.description))
    // None of these monitoring commands is a resource command.
    assertEquals(Set(), names(commands.getMonitoring(Map("ssh" -> "true", "os.name" -> "linux"), resourceCommand = true)))
  }

  @Test def loaderActorReloadsWhenTheDirectoryChanges(): Unit = {
    val dir = Files.createTempDirectory("kb")
    val kb = new KnowledgeBaseFactory().create(dir.toString)
    val system = ActorSystem("kb-test")
    try {
      // Creating the actor starts its first load of the directory, and the test polls for the
      // result.
      system.actorOf(KnowledgeBaseLoaderActor.props(kb, dir.toString, EmptyMeasurer))
      // One deadline covers both waits, so the two loads together get 20 seconds.
      val deadline = 20.seconds.fromNow
      def loaded(name: String) = names(kb.getCommands().query(KbCommandNameQueryCriteria(name))).nonEmpty
      while (!loaded("linux-memory") && deadline.hasTimeLeft()) Thread.sleep(100)
      assertTrue(loaded("linux-memory"))

      // Written after the first load, so only a reload can make linux-disk appear.
      write(dir, "disk.ind", "linux-disk")
      while (!loaded("linux-disk") && deadline.hasTimeLeft()) Thread.sleep(100)
      assertTrue(loaded("linux-disk"))
    } finally Await.ready(system.terminate(), 10.seconds)
  }

  @Test def compileFailuresGoToTheKnowledgeLogWithTheirCause(): Unit = {
    val knowledgeLog = new ListAppender[ILoggingEvent]
    knowledgeLog.start()
    // Compile failures go to the logger named knowledge_logger, which this appender captures.
    LoggerFactory.getLogger("knowledge_logger").asInstanceOf[Logger].addAppender(knowledgeLog)
    val dir = Files.createTempDirectory("kb")
    Files.write(dir.resolve("broken.ind"), "meta: {name: broken, type: monitoring}\nsteps:\n  - remote: {ssh: df}\n    parse: {awk: '{ print nosuchfunc() }'}\n".getBytes("UTF-8"))
    new KnowledgeBaseFactory().create(dir.toString).reloadKbEntities()
    // (?s) lets `.*` cross line breaks, because the cause may span several lines.
    assertTrue(knowledgeLog.list.asScala.exists(_.getFormattedMessage.matches("(?s)Failed to compile a command from '.*broken.ind'. Cause: .*nosuchfunc.*")))
  }
}
