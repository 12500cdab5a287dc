/*
 * Records the steps of a compiled command through a recorder backed by a Logback logger, and reads
 * the JSON that was logged back. The record context gathers step results and writes one event when
 * the command finishes, with the device IP in the MDC. The encrypted recorder is checked only by
 * its envelope and by staying silent when INFO is off.
 */
package daldatix.collector.recording

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.{Level, Logger}
import ch.qos.logback.core.read.ListAppender
import daldatix.collector.actors.CommandProcessing.CollectorCommandStepWithVariables
import daldatix.collector.commands.dsl.CollectorCommandDslCompilerFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory
import spray.json._

import scala.collection.JavaConverters._
import scala.concurrent.duration._

class CommandRecordingTest {
  /**
   * Returns the logger together with a Scala view of its appender's Java list, so events logged
   * later show in the returned sequence.
   */
  private def recordingLogger(name: String) = {
    val appender = new ListAppender[ILoggingEvent]
    appender.start()
    val logger = LoggerFactory.getLogger(name).asInstanceOf[Logger]
    logger.setLevel(Level.INFO)
    logger.addAppender(appender)
    logger -> appender.list.asScala
  }

  @Test def recordsTheStepsOfACommandPerDeviceIp(): Unit = {
    val (logger, events) = recordingLogger("recording-test")
    val command = CollectorCommandDslCompilerFactory.createFullCompiler().compile(
      """meta: {name: read-file, type: monitoring}
        |steps:
        |  - remote: {ssh: "cat ${file} # ${api-key}"}
        |    parse: {awk: '{ print }'}
        |""".stripMargin).get
    // An anonymous instance of the trait is enough to call getRecordContext; with a recorder
    // present the context is defined.
    val context = new CommandRecordingSupport {}.getRecordContext(Some(new SiftCommandRecorder(logger)), command, "127.0.0.1").get

    // The step variables include an api-key, and the step takes 5 ms.
    context.appendStepResult(CollectorCommandStepWithVariables(command.steps.head, Map("file" -> "/proc/loadavg", "api-key" -> "secret")),
      Map("ip-address" -> "127.0.0.1"), "0.10 0.20", Some(5.millis))
    // Finishing writes the whole record as a single log event.
    context.finishRecordData(CommandFinishStatusCodes.CommandSuccess)

    val event = events.loneElement
    assertEquals("127.0.0.1", event.getMDCPropertyMap.get("device-ip"))
    val output = event.getFormattedMessage.parseJson.convertTo[CommandRemoteOutput](CommandOutputJsonProtocol.commandRemoteOutputFormat)
    assertEquals(("read-file", "Monitoring", "127.0.0.1", CommandFinishStatusCodes.CommandSuccess),
      (output.commandName, output.commandType, output.ipAddress, output.commandFinishStatus))
    // The API key is not formatted into the recorded command, which then stays unformatted
    assertFalse(event.getFormattedMessage.contains("secret"))
    // The request is stored with its ${...} placeholders unexpanded, so neither variable's value
    // is recorded.
    assertEquals(Seq((RemoteProtocols.SSH, "cat ${file} # ${api-key}", "0.10 0.20", Some(5.millis))),
      output.steps.map(s => (s.protocol, s.remoteRequest, s.output, s.latency)))
    // Finishing empties the context's collected step outputs.
    assertTrue(context.stepsOutput.isEmpty)
  }

  @Test def encryptedRecorderWritesCipheredRecords(): Unit = {
    val (logger, events) = recordingLogger("encrypted-recording-test")
    new EncryptedSiftCommandRecorder(logger).record("127.0.0.2", """{"a":1}""")

    val event = events.loneElement
    assertEquals("127.0.0.2", event.getMDCPropertyMap.get("device-ip"))
    // The bundled key store holds only the public key, so the record is checked by its envelope
    val envelope = event.getFormattedMessage.parseJson.asJsObject.fields
    // The envelope's v field is "1", and its e field must not hold the plain JSON key.
    assertEquals(JsString("1"), envelope("v"))
    assertFalse(envelope("e").toString.contains("\"a\""))

    // Below INFO the recorder writes nothing, so the count stays at 1.
    logger.setLevel(Level.WARN)
    new EncryptedSiftCommandRecorder(logger).record("127.0.0.2", "ignored")
    assertEquals(1, events.size)
  }

  /**
   * Gives a sequence a loneElement that fails the test unless it holds exactly one element.
   */
  private implicit class Lone[A](seq: Seq[A]) {
    def loneElement: A = { assertEquals(1, seq.size, seq.toString); seq.head }
  }
}
