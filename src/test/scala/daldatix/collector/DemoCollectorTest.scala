package daldatix.collector

import java.io.File
import java.nio.file.Files

import akka.actor.ActorSystem
import com.daldatix.boot.Environment
import com.daldatix.boot.config.TypesafeConfiguration
import com.daldatix.instrument.measures.EmptyMeasurer
import com.typesafe.config.ConfigFactory
import daldatix.collector.api.StandIn
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

class DemoCollectorTest extends DefaultJsonProtocol {

  /**
   * The demo collector's actor system can't be stopped from outside, so the stand-in is left running
   * for it until the JVM ends.
   */
  private def startDemo(id: String): StandIn = {
    val standIn = new StandIn()(ActorSystem("demo-stand-in"))
    val config = ConfigFactory.parseString(
      s"""daldatix.path.home = "${Files.createTempDirectory("demo-home")}"
         |collector { primary-ip = 127.0.0.1, id = $id, knowledge-base.path = "${new File("knowledge-base").getAbsolutePath}" }
         |collector.actors.reporter.time-threshold-for-send = 1 second""".stripMargin).withFallback(standIn.config.underlying)
    DemoCollector.start(Environment("demo-collector-test", new TypesafeConfiguration(config), EmptyMeasurer))
    standIn
  }

  /**
   * Fails with NoSuchElementException if the line has no body field.
   */
  private def body(line: JsObject) = line.fields("body").asJsObject.fields

  @Test def demoCollectorAnswersJobsFromItsDemoData(): Unit = {
    val standIn = startDemo("demo-1")
    // Two hellos with a rising request_id show that the collector keeps greeting the server rather
    // than saying hello once.
    val first = body(standIn.next("hello"))("request_id").convertTo[Int]
    assertTrue(body(standIn.next("hello"))("request_id").convertTo[Int] > first)

    // The add_device job for d1 should first produce a report card tagged with the demo vendor,
    // then a successful job result, then metrics for d1.
    standIn.server.queueJob("demo-1", """{"tasks": [{"name": "add_device", "device_info": {"device_id": "d1", "ip_address": "127.0.0.11"}}]}""".parseJson)
    val card = body(standIn.next("report_card"))("device_info").asJsObject.fields
    assertEquals(JsString("debian"), card("tags").asJsObject.fields("vendor"))
    assertEquals(JsTrue, body(standIn.next("job_result"))("tasks").convertTo[Seq[JsObject]].head.fields("success"))
    // Only the first metrics post is examined; every metric in it must be tagged with d1, and at
    // least one must be load-average.
    val metrics = body(standIn.next("metrics"))("metrics").convertTo[Seq[JsObject]].map(_.fields("tags").asJsObject.fields)
    assertTrue(metrics.forall(_("device-id") == JsString("d1")))
    assertTrue(metrics.exists(_("im.name") == JsString("load-average")))

    // The search below skips job results whose first task carries no result field; it can only end
    // when next throws after its 30-second wait.
    standIn.server.queueJob("demo-1", """{"tasks": [{"name": "test_interrogation", "ip_address": "127.0.0.12"}]}""".parseJson)
    // The answer carries the demo tags.
    val tested = Iterator.continually(body(standIn.next("job_result"))("tasks").convertTo[Seq[JsObject]].head.fields).find(_.contains("result")).get
    assertEquals(JsString("ubuntu"), tested("result").asJsObject.fields("device_info").asJsObject.fields("tags").asJsObject.fields("vendor"))
  }

  @Test def eachTestInterrogationIsAnsweredForItsOwnAddress(): Unit = {
    val standIn = startDemo("demo-2")
    standIn.server.queueJob("demo-2", """{"tasks": [{"name": "test_interrogation", "task_id": "t12", "ip_address": "127.0.0.12"},
      {"name": "test_interrogation", "task_id": "t99", "ip_address": "127.0.0.99"}]}""".parseJson)
    val answers = Iterator.continually(body(standIn.next("job_result"))("tasks").convertTo[Seq[JsObject]].map(_.fields)).flatten.filter(_.contains("result")).take(2)
    assertEquals(Map("t12" -> JsString("Successfully TestInterrogation 127.0.0.12"), "t99" -> JsString("Failed to communicate to device 127.0.0.99")),
      answers.map(a => a("task_id").convertTo[String] -> a("message")).toMap)
  }

  @Test def aTestInterrogationIsAnsweredOnce(): Unit = {
    val standIn = startDemo("demo-3")
    standIn.server.queueJob("demo-3", """{"tasks": [{"name": "test_interrogation", "ip_address": "127.0.0.99"}]}""".parseJson)
    // The first job_result for this collector must already carry the failure message for the
    // unreachable address.
    val answer = body(standIn.next("job_result"))("tasks").convertTo[Seq[JsObject]].head.fields
    assertEquals(JsString("Failed to communicate to device 127.0.0.99"), answer("message"))
    // Any further answer to the first job comes before the answer to a job queued after it.
    val later = standIn.server.queueJob("demo-3", """{"tasks": [{"name": "test_interrogation", "ip_address": "127.0.0.12"}]}""".parseJson)
    // queueJob returns the new job's id as a string. takeWhile gathers the job_id of every
    // job_result line that arrives before the answer to that job, so Nil means nothing came in
    // between.
    assertEquals(Nil, Iterator.continually(body(standIn.next("job_result"))("job_id")).takeWhile(_ != JsString(later)).toList)
  }
}
