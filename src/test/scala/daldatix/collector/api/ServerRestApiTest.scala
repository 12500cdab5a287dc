package daldatix.collector.api

import java.net.{InetAddress, ServerSocket}
import java.util.concurrent.TimeoutException

import akka.actor.ActorSystem
import akka.http.scaladsl.client.RequestBuilding.Get
import akka.http.scaladsl.model.headers.BasicHttpCredentials
import akka.util.Timeout
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.{Level, Logger}
import ch.qos.logback.core.read.ListAppender
import com.daldatix.ApiJsonProtocols._
import com.daldatix.collector.InterrogationReportCard
import com.daldatix.collector.InterrogationReportCard.InterrogationReportCardSuccess
import com.daldatix.collector.taskmanager._
import com.daldatix.crypto.{CipherUtils, RootDaldatixCipher}
import com.daldatix.crypto.v1.DaldatixCipherV1
import com.daldatix.device.DeviceInfo
import com.daldatix.metrics.{DoubleMetric, MetricMessage}
import daldatix.collector.api.server.RecordingServerApi
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}
import org.slf4j.LoggerFactory
import spray.json._

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.Try

class ServerRestApiTest {
  implicit val system: ActorSystem = ActorSystem("server-rest-api-test")
  val standIn = new StandIn

  @AfterEach def stop(): Unit = standIn.stop()

  private def result[A](f: Future[A]): A = Await.result(f, 30.seconds)

  private def body(line: JsObject) = line.fields("body").asJsObject.fields

  @Test def addDeviceThenGetDevice(): Unit = {
    // These credentials are needed for device lookups, as the call below shows.
    val api = standIn.api(credentials = Some(BasicHttpCredentials("operator", "secret")))
    val id = result(api.addDevice("web-01", "127.0.0.1", None))
    val tags = Map("os.name" -> "linux")
    // Sending the report card is what gives the new device its tags, which getDevice then returns.
    result(api.sendReportCard("c1", InterrogationReportCard(DeviceInfo(id, "web-01", "127.0.0.1", Map(), tags),
      Set(InterrogationReportCardSuccess("linux-interrogation", tags)))))

    val device = result(api.getDevice(id)).get.device
    assertEquals(("web-01", "127.0.0.1", tags), (device.name, device.ipAddress.getHostAddress, device.tags))
    assertEquals(None, result(api.getDevice("no-such-device")))
    // Without credentials the call throws at once rather than returning a failed future.
    assertThrows(classOf[UnsupportedOperationException], () => standIn.api().getDevice(id))
  }

  @Test def pendingJobKeepsTheServersJobId(): Unit = {
    val api = standIn.api()
    // The server's priority 2 must come back as JobPriority.High, with the server's own job id
    // kept.
    val jobId = standIn.server.queueJob("c1", """{"priority": 2, "tasks": [{"name": "test_interrogation", "ip_address": "127.0.0.1"}]}""".parseJson)

    val job = result(api.getPendingJobs("c1")).jobs.head
    val task = job.tasks.head.asInstanceOf[TestInterrogationTask]
    assertEquals((jobId, JobPriority.High, "127.0.0.1"), (job.jobId, job.priority, task.ipAddress))
    // A pending job is handed out only once.
    assertEquals(Nil, result(api.getPendingJobs("c1")).jobs)

    // The server must receive the result under the same job id and task id.
    result(api.sendJobResult(JobResult("c1", job.jobId, List(TaskSuccess(task.taskId, task.name, "done")))))
    val sent = body(standIn.next("job_result"))
    assertEquals(JsString(jobId), sent("job_id"))
    assertEquals(JsString(task.taskId), sent("tasks").asInstanceOf[JsArray].elements.head.asJsObject.fields("task_id"))
  }

  @Test def failedRequests(): Unit = {
    // An unknown path gives an UnexpectedStatusException even with the request's own 10-second
    // timeout.
    val notFound = Try(result(standIn.api().queueRequest(Get(s"https://127.0.0.1:${standIn.port}/api/v1/nowhere"))(Timeout(10.seconds))))
    assertTrue(notFound.failed.get.isInstanceOf[UnexpectedStatusException])

    // A server that takes connections and never answers: requests time out, and a full queue refuses more.
    val silent = new ServerSocket(0, 200, InetAddress.getLoopbackAddress)
    try {
      // A queue of one request with a 1-second timeout. Of the 100 hellos sent at once, some must
      // be refused by the full queue and others must time out. Any success makes failed.get throw.
      val api = new server.ServerRestApi(1, "127.0.0.1", silent.getLocalPort, 1.second,
        ConnectionContextBuilder.httpsContext(standIn.config), "127.0.0.1")(system, standIn.mat)
      val failures = (1 to 100).map(i => api.sayHello("c1", i)).map(f => Try(result(f)).failed.get)
      assertTrue(failures.exists(_.isInstanceOf[QueueOverflowException]))
      assertTrue(failures.exists(_.isInstanceOf[TimeoutException]))
    } finally silent.close()
  }

  @Test def recordingIsEncryptedAndDecryptsWithThePrivateKey(): Unit = {
    def recording(name: String) = {
      val logger = LoggerFactory.getLogger(name).asInstanceOf[Logger]
      val appender = new ListAppender[ILoggingEvent]()
      appender.start()
      logger.setLevel(Level.INFO)
      logger.addAppender(appender)
      // Turning off additivity keeps the captured events out of the parent loggers' appenders.
      logger.setAdditive(false)
      (logger, appender)
    }
    val (metricsLogger, metrics) = recording("metrics_recording")
    val (cardsLogger, cards) = recording("interrogation_recording")
    // The wrapper sends through the plain client and logs what it sends through the two loggers,
    // encrypted with the cipher.
    val api = new RecordingServerApi(standIn.api(), RootDaldatixCipher(DaldatixCipherV1.default()), metricsLogger, cardsLogger)
    val message = MetricMessage(List(DoubleMetric(Map("im.name" -> "load-average"), 0.5, 1000L)), Map("device-id" -> "d1"))
    val card = InterrogationReportCard(DeviceInfo("d1", "web-01", "127.0.0.1", Map(), Map("os.name" -> "linux")), Set())

    result(api.sendMetrics("c1", message))
    result(api.sendReportCard("c1", card))

    // The server gets the metric message itself, not the encrypted form.
    assertEquals(MetricMessageFormat.write(message), JsObject(body(standIn.next("metrics"))))
    val decrypt = CipherUtils.load()
    // Each logged entry decrypts with the loaded cipher to the compact JSON that was sent, while
    // the logged text itself differs from that JSON.
    assertEquals(MetricMessageFormat.write(message).compactPrint, decrypt.decrypt(metrics.list.get(0).getFormattedMessage).get)
    assertEquals(ReportCardFormat.write(card).compactPrint, decrypt.decrypt(cards.list.get(0).getFormattedMessage).get)
    assertNotEquals(cards.list.get(0).getFormattedMessage, ReportCardFormat.write(card).compactPrint)
  }
}
