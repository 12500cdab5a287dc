/*
 * Wraps another ServerApi and forwards every call to it unchanged. Metrics and report cards are
 * also recorded before they are sent. Each payload is written as compact JSON, encrypted with the
 * cipher and logged to its own logger. Recording runs on the calling thread before the delegate is
 * invoked. A recording problem never stops the send.
 */
package daldatix.collector.api.server
import com.daldatix.ApiJsonProtocols._
import com.daldatix.collector._
import com.daldatix.collector.taskmanager.JobResult
import com.daldatix.collector.taskmanager.ServerResponses.GetJobsResponse
import com.daldatix.crypto.DaldatixCipher
import com.daldatix.metrics.MetricMessage
import com.daldatix.device.ExtendedDeviceInfo
import org.slf4j.Logger
import spray.json._

import scala.concurrent.Future
import scala.util.{Failure, Success}

/**
 * Used to separate out the recording logic from the main classes.
 * This helps in isolating base classes from such "dirty" implementation
 * details.
 *
 * @param delegate command will be called upon.
 *
 */
class RecordingServerApi[A](delegate: ServerApi[A], cipher:DaldatixCipher,
                            metricsRecordingLogger: Logger, interrogationRecordingLogger: Logger) extends
    ServerApi[A] {
  override def sayHello(collectorId: String, requestId: Int): Future[A] = delegate.sayHello(collectorId, requestId)

  override def getPendingJobs(collectorId: String): Future[GetJobsResponse] = delegate.getPendingJobs(collectorId)

  override def sendJobResult(jobResult: JobResult): Future[A] = delegate.sendJobResult(jobResult)

  override def sendMetrics(collectorId: String, metricMessage: MetricMessage): Future[A] = {
    // Recording happens before the send, so an entry is logged even if the delegate's Future later
    // fails.
    record(metricsRecordingLogger) { MetricMessageFormat.write(metricMessage).compactPrint }
    delegate.sendMetrics(collectorId, metricMessage)
  }

  override def sendReportCard(collectorId:String, reportCard:InterrogationReportCard):Future[A] = {
    // Report cards go to a separate logger from metrics, so the two recordings can be routed
    // apart.
    record(interrogationRecordingLogger) { ReportCardFormat.write(reportCard).compactPrint }
    delegate.sendReportCard(collectorId, reportCard)
  }

  override def sendStatusChange(collectorId:String, statusChange:ChangeMonitoringStatus):Future[A] =
    delegate.sendStatusChange(collectorId, statusChange)

  override def addDevice(name: String, ip: String, id: Option[String]): Future[String] = delegate.addDevice(name, ip, id)

  override def getDevice(id: String): Future[Option[ExtendedDeviceInfo]] = delegate.getDevice(id)

  override def close(): Unit = delegate.close()

  /**
   * The event is passed by name, so serializing and encrypting only run when info level is enabled
   * on that logger.
   */
  private def record(recordingLogger: Logger)(event: => String): Unit = {
    if (recordingLogger.isInfoEnabled) {
      cipher.encrypt(event) match {
        case Success(encrypted) => recordingLogger.info(encrypted)
        // A failed encryption is logged as an error and not rethrown, so the caller still reaches
        // the delegate call.
        case Failure(e) => recordingLogger.error("Encryption failed", e)
      }
    }
  }
}
