// Stand-in for the central management server that collectors report to (that server is not part of
// this repository). It serves the collector's REST contract over TLS on 127.0.0.1, keeps its state
// in memory, hands out the jobs an operator queued, and writes every body a collector sends as one
// JSON line to its output. Nothing is answered from canned data.
package standin

import java.io.{FileOutputStream, PrintStream}
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

import akka.actor.ActorSystem
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.model.headers.Authorization
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import akka.http.scaladsl.{ConnectionContext, Http}
import com.daldatix.ApiJsonProtocols._
import com.daldatix.collector.taskmanager.Job
import com.daldatix.device.{AddDevice, DeviceJsonProtocol, ExtendedDeviceInfo, ParameterizedDevice}
import com.daldatix.filesystem.FileUtils
import com.typesafe.config.ConfigFactory
import javax.net.ssl.{KeyManagerFactory, SSLContext}
import spray.json._

import scala.collection.concurrent.TrieMap
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/**
 * Routes, under /api/v1 as the collector calls them:
 *  - POST collector/hello, POST collector/{cid}/jobs/{job_id}, POST collector/{cid}/metrics,
 *    POST collector/{cid}/device, POST collector/{cid}/monitoring-state: the body is written out.
 *  - GET collector/{cid}/jobs: the jobs queued for the collector, each handed out once.
 *  - POST devices, GET devices/{id}: devices added through the API (an Authorization header is
 *    required), with the tags of the latest report card of their IP address.
 * and for the operator:
 *  - POST /operator/collectors/{cid}/jobs: queues the job in the body ({"priority", "tasks"};
 *    "job_id" and each task's "task_id"/"timestamp" are filled in when absent), answers its job_id.
 *
 * @param out receives each output line.
 */
class StandInServer(out: String => Unit) extends DeviceJsonProtocol {
  private val jobs = TrieMap.empty[String, LinkedBlockingQueue[JsValue]]
  private val devices = TrieMap.empty[String, ParameterizedDevice]
  private val tagsByIp = TrieMap.empty[String, Map[String, String]]

  private def record(kind: String, collectorId: String, body: JsValue): Unit = out(JsObject(
    "time" -> JsNumber(System.currentTimeMillis()), "kind" -> JsString(kind),
    "collector_id" -> JsString(collectorId), "body" -> body).compactPrint)

  /**
   * Queues a job; returns its job_id. Fails when the JSON is not a job the collector can read.
   */
  def queueJob(collectorId: String, job: JsValue): String = {
    val fields = job.asJsObject.fields
    val jobId = fields.get("job_id").map(_.convertTo[String]).getOrElse(UUID.randomUUID().toString)
    val tasks = fields.get("tasks").map(_.convertTo[Seq[JsValue]].map { task =>
      val t = task.asJsObject.fields
      JsObject(t ++ Map("task_id" -> t.getOrElse("task_id", JsString(UUID.randomUUID().toString)),
        "timestamp" -> t.getOrElse("timestamp", JsNumber(System.currentTimeMillis()))))
    }).getOrElse(Nil)
    val complete = JsObject(fields ++ Map("job_id" -> JsString(jobId), "tasks" -> JsArray(tasks.toVector)))
    complete.convertTo[Job]
    jobs.getOrElseUpdate(collectorId, new LinkedBlockingQueue[JsValue]()).add(complete)
    record("job_queued", collectorId, complete)
    jobId
  }

  private def pendingJobs(collectorId: String): JsValue = {
    val pending = new java.util.ArrayList[JsValue]()
    jobs.get(collectorId).foreach(_.drainTo(pending))
    JsObject("jobs" -> JsArray(pending.toArray(Array.empty[JsValue]).toVector))
  }

  private def received(kind: String, collectorId: String)(reply: JsObject => JsValue): Route =
    entity(as[JsValue]) { body =>
      record(kind, collectorId, body)
      complete(reply(body.asJsObject))
    }

  private def reportCard(body: JsObject): JsValue = {
    val card = body.convertTo[com.daldatix.collector.InterrogationReportCard]
    tagsByIp.put(card.deviceInfo.ipAddress, card.deviceInfo.tags)
    JsObject("status" -> JsString("O.K."))
  }

  private def device(id: String): Option[ParameterizedDevice] =
    devices.get(id).map(d => d.copy(tags = d.tags ++ tagsByIp.getOrElse(d.ipAddress.getHostAddress, Map())))

  val route: Route = concat(
    pathPrefix("api" / "v1") {
      concat(
        (post & path("collector" / "hello")) {
          entity(as[JsObject]) { hello =>
            record("hello", hello.fields("id").convertTo[String], hello)
            complete(JsObject("id" -> hello.fields("id"), "ip_address" -> hello.fields("ip"), "counter" -> hello.fields("request_id")))
          }
        },
        (get & path("collector" / Segment / "jobs")) { cid => complete(pendingJobs(cid)) },
        (post & path("collector" / Segment / "jobs" / Segment)) { (cid, _) =>
          received("job_result", cid)(_ => JsObject("status" -> JsString("O.K.")))
        },
        (post & path("collector" / Segment / "metrics")) { cid =>
          received("metrics", cid) { m =>
            JsObject("accepted_samples" -> JsNumber(m.fields("metrics").convertTo[Seq[JsValue]].size), "status" -> JsString("O.K."))
          }
        },
        (post & path("collector" / Segment / "device")) { cid => received("report_card", cid)(reportCard) },
        (post & path("collector" / Segment / "monitoring-state")) { cid =>
          received("monitoring_state", cid)(_ => JsObject("status" -> JsString("O.K.")))
        },
        headerValueByType(Authorization) { _ =>
          concat(
            (post & path("devices")) {
              entity(as[AddDevice]) { add =>
                val id = add.id.getOrElse(UUID.randomUUID().toString)
                val device = ParameterizedDevice(id, add.name, java.net.InetAddress.getByName(add.ipAddress),
                  add.tags.getOrElse(Map()), monitoringEnabled = true, None, Nil, Map())
                devices.put(id, device)
                record("add_device", "", device.toJson)
                complete(device)
              }
            },
            (get & path("devices" / Segment)) { id =>
              device(id) match {
                case Some(d) => complete(ExtendedDeviceInfo(d, Map()))
                case None => complete(StatusCodes.NotFound)
              }
            })
        })
    },
    (post & path("operator" / "collectors" / Segment / "jobs")) { cid =>
      entity(as[JsValue]) { job =>
        complete(JsObject("job_id" -> JsString(queueJob(cid, job))))
      }
    })

  /**
   * Listens with TLS on 127.0.0.1:port (0: a free port) with the key of a PKCS12 key store (a class
   * path resource or a file).
   */
  def start(port: Int, keyStorePath: String, password: String)(implicit system: ActorSystem): Future[Http.ServerBinding] = {
    val keyStore = KeyStore.getInstance("PKCS12")
    keyStore.load(new java.io.ByteArrayInputStream(FileUtils.readAllBytes(keyStorePath).get), password.toCharArray)
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    keyManagers.init(keyStore, password.toCharArray)
    val tls = SSLContext.getInstance("TLS")
    tls.init(keyManagers.getKeyManagers, null, null)
    Http().newServerAt("127.0.0.1", port).enableHttps(ConnectionContext.httpsServer(tls)).bind(route)
  }
}

/**
 * `StandInServer [--port 8443] [--keystore stubs/server/tls/server.p12] [--password standin] [--output file]`
 * (the output defaults to standard output).
 */
object StandInServer {
  def main(args: Array[String]): Unit = {
    val options = args.grouped(2).collect { case Array(k, v) => k.stripPrefix("--") -> v }.toMap
    val output = options.get("output").map(f => new PrintStream(new FileOutputStream(f, true), true)).getOrElse(System.out)
    // Warnings to standard output through Akka's own logger, not into the collector's log files.
    implicit val system: ActorSystem = ActorSystem("stand-in-server", ConfigFactory.parseString(
      """akka { loglevel = WARNING, loggers = ["akka.event.Logging$DefaultLogger"], logging-filter = "akka.event.DefaultLoggingFilter" }""")
      .withFallback(ConfigFactory.load()))
    val server = new StandInServer(line => output.synchronized(output.println(line)))
    try {
      val binding = Await.result(server.start(options.getOrElse("port", "8443").toInt,
        options.getOrElse("keystore", "stubs/server/tls/server.p12"), options.getOrElse("password", "standin")), 30.seconds)
      System.err.println(s"Stand-in server listening on https://${binding.localAddress.getHostString}:${binding.localAddress.getPort}")
    } catch {
      case e: Exception =>
        System.err.println(s"Stand-in server not started: $e")
        system.terminate()
    }
  }
}
