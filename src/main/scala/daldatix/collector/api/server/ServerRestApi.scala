/*
 * Sends the collector's calls to the server as HTTPS requests under /api/v1 and passes each one to
 * queueRequest, which runs over a cached host connection pool. Collector calls go under
 * /collector/... and return the raw response, except pending jobs, which are read back as JSON.
 * Device calls go under /devices and must carry credentials. The companion builds an instance from
 * configuration and leaves credentials at None.
 */
package daldatix.collector.api.server

import java.util.concurrent.TimeUnit

import akka.actor.ActorSystem
import akka.http.scaladsl.client.RequestBuilding.{Get, Post}
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.model.headers.{Authorization, HttpCredentials}
import akka.http.scaladsl.unmarshalling.{Unmarshal, Unmarshaller}
import akka.http.scaladsl.{Http, HttpsConnectionContext}
import akka.stream.ActorMaterializer
import akka.util.Timeout
import com.daldatix.ApiJsonProtocols
import com.daldatix.collector.taskmanager.ServerResponses.GetJobsResponse
import com.daldatix.collector.taskmanager.JobResult
import com.daldatix.collector.{ChangeMonitoringStatus, CollectorInfo, InterrogationReportCard}
import com.daldatix.device.{AddDevice, DeviceJsonProtocol, ExtendedDeviceInfo}
import com.daldatix.metrics.MetricMessage
import com.typesafe.scalalogging.StrictLogging
import daldatix.collector.api.{ConnectionContextBuilder, HttpRequestsQueue}
import daldatix.collector.env.CollectorConfiguration

import scala.concurrent.{Future, Promise}
import akka.http.scaladsl.model._

import scala.concurrent.ExecutionContext
import scala.concurrent.duration._

/**
  * REST client of the collector towards the server.
  *
  * @param queueSize size of queue
  * @param serverHost the server hostname
  * @param serverPort the server port
  * @param timeout the connection timeout
  * @param httpsContext the security context for HTTPS client
  * @param collectorIp the IP address of the collector
  * @param credentials credentials to use for HTTPS client
  */
class ServerRestApi(val queueSize: Int, serverHost: String, serverPort: Int, timeout: FiniteDuration,
                    httpsContext: HttpsConnectionContext, collectorIp: String,
                    credentials: Option[HttpCredentials] = None)
          (implicit val system: ActorSystem, val mat: ActorMaterializer)
    extends ServerApi[HttpResponse] with HttpRequestsQueue with StrictLogging with DeviceJsonProtocol {

  /**
   * The actor system's dispatcher runs the Future callbacks and the unmarshalling in the device
   * calls.
   */
  override implicit val ec: ExecutionContext = system.dispatcher

  /**
   * The pool carries a Promise next to each request, so each pooled response can be matched back
   * to its caller's Future.
   */
  override val cachedConnectionFlow = Http().cachedHostConnectionPoolHttps[Promise[HttpResponse]](
    host = serverHost,
    port = serverPort,
    connectionContext = httpsContext)

  override def sayHello(collectorId: String, requestId: Int): Future[HttpResponse] = {
    logger.debug(s"Collector Say-hello $requestId.")
    val info = CollectorInfo(id = collectorId, ip = collectorIp, requestId = requestId)

    import ApiJsonProtocols.collectorInfoFormat
    // Each method imports only the JSON format it needs, so Post can marshal that one body type.
    val request = Post(buildCollectorUri("hello"), info)

    queueRequest(request)
  }

  override def getPendingJobs(collectorId: String): Future[GetJobsResponse] = {
    logger.debug("Collector getting pending jobs.")
    val request = Get(buildCollectorUri(s"$collectorId/jobs"))

    val response = queueRequest(request)

    import ApiJsonProtocols.GetJobsResponseFormat
    unmarshalEntity[GetJobsResponse](response)
  }

  override def sendJobResult(jobResult: JobResult): Future[HttpResponse] = {
    logger.debug(s"Collector ${jobResult.collectorId} reporting 1 job result $jobResult")

    import ApiJsonProtocols.JobResultJsonFormat
    // The path takes both ids from the result itself, so no separate collector id is passed in.
    val request = Post(buildCollectorUri(s"${jobResult.collectorId}/jobs/${jobResult.jobId}"), jobResult)

    queueRequest(request)
  }

  override def sendMetrics(collectorId: String, metricMessage: MetricMessage): Future[HttpResponse] = {
    import ApiJsonProtocols.MetricMessageFormat
    val request = Post(buildCollectorUri(s"$collectorId/metrics"), metricMessage)

    queueRequest(request)
  }

  override def sendReportCard(collectorId: String, reportCard: InterrogationReportCard): Future[HttpResponse] = {
    import ApiJsonProtocols.ReportCardFormat
    val request = Post(buildCollectorUri(s"$collectorId/device"), reportCard)

    queueRequest(request)
  }

  override def sendStatusChange(collectorId: String, statusChange: ChangeMonitoringStatus): Future[HttpResponse] = {
    logger.debug("Collector sending status change.")

    import ApiJsonProtocols.ChangeMonitoringStatusFormat
    val request = Post(buildCollectorUri(s"$collectorId/monitoring-state"), statusChange)

    queueRequest(request)
  }

  /**
   * Tags and labels are always sent empty; the Future holds the id from the server's reply, not
   * the id argument.
   */
  override def addDevice(name: String, ip: String, id: Option[String]): Future[String] = {
    val request = Post(s"$baseUri/devices",
      AddDevice(
        name = name,
        ipAddress = ip,
        tags = None,
        labels = None,
        id = id))

    // withCredentials runs before queueing, so missing credentials throw to the caller here
    // instead of failing the returned Future.
    queueRequest(withCredentials(request)).flatMap { response =>
      Unmarshal(response.entity).to(sprayJsonUnmarshaller(ApiDeviceJsonFormat), ec, mat).map { device =>
        device.id
      }
    }
  }

  override def getDevice(id: String): Future[Option[ExtendedDeviceInfo]] = {
    val request = Get(s"$baseUri/devices/$id")

    // NotFound is passed to queueRequest as an extra accepted status, so that reply can reach the
    // branch below.
    queueRequest(withCredentials(request), Set(StatusCodes.NotFound)).flatMap { response =>
      // Only success statuses are unmarshalled; a 404 gives None instead of an error.
      if (response.status.isSuccess) {
        // The entity unmarshaller is wrapped to accept the whole response message.
        Unmarshal(response)
          .to(Unmarshaller.messageUnmarshallerFromEntityUnmarshaller(sprayJsonUnmarshaller(ExtendedDeviceInfoJsonFormat)), ec, mat)
          .map { deviceInfo => Some(deviceInfo) }
      } else {
        Future.successful(None)
      }
    }
  }

  /**
   * Wraps the constructor's FiniteDuration as an implicit Akka Timeout in class scope.
   */
  implicit private val connectionTimeout: Timeout = Timeout(timeout)
  private val baseUri = s"https://$serverHost:$serverPort/api/v1"

  /**
   * buildCollectorUri("hello") gives baseUri + "/collector/hello".
   */
  private def buildCollectorUri(suffix: String) = s"$baseUri/collector/$suffix"

  /**
   * With no credentials this throws UnsupportedOperationException instead of sending an
   * unauthenticated request.
   */
  private def withCredentials(request: HttpRequest): HttpRequest = {
    credentials.map { cred =>
      request.withHeaders(Authorization(cred))
    }.getOrElse {
      throw new UnsupportedOperationException(s"Cannot send request without credentials: $request")
    }
  }
}

object ServerRestApi {
  /**
   * Config key for the queue size, read with getInt, so it must be present and an integer.
   */
  private val QUEUE_SIZE_KEY = "daldatix.rest-client.requests-queue-size"

  def apply(collectorConfig: CollectorConfiguration)(implicit system: ActorSystem, mat: ActorMaterializer): ServerRestApi = {

    val queueSize = collectorConfig.env.config.getInt(QUEUE_SIZE_KEY)
    val serverAddress = collectorConfig.serverAddress
    val serverPort = collectorConfig.serverPort
    // The configured value is taken as milliseconds, so 5000 becomes a five-second timeout.
    val timeout = FiniteDuration(collectorConfig.serverConnectionTimeout, TimeUnit.MILLISECONDS)
    val httpsContext = ConnectionContextBuilder.httpsContext(collectorConfig.env.config)
    val ipAddress = collectorConfig.primaryIpAddress

    // Credentials are not passed, so on an instance built here addDevice and getDevice throw.
    new ServerRestApi(queueSize, serverAddress, serverPort, timeout, httpsContext, ipAddress)
  }
}
