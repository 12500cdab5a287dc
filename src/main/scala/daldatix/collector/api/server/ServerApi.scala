package daldatix.collector.api.server
import com.daldatix.collector.{ChangeMonitoringStatus, InterrogationReportCard}
import com.daldatix.collector.taskmanager.JobResult
import com.daldatix.collector.taskmanager.ServerResponses.GetJobsResponse
import com.daldatix.metrics.MetricMessage
import com.daldatix.device.ExtendedDeviceInfo
import spray.json._

import scala.concurrent.Future

/**
 * Implementations would be able to call the daldatix server
 */
trait ServerApi[A] {

  /**
   * Says Hello to the server
   * @param collectorId of the collector to say hello for
   * @param requestId of the hello request
   * @return
   */
  def sayHello(collectorId: String, requestId: Int): Future[A]

  /**
   * Gets the list of jobs pending for the collector.
   * @param collectorId of the collector to get the jobs for
   * @return
   */
  def getPendingJobs(collectorId: String): Future[GetJobsResponse]

  /**
   * Sends the result of a single job to the daldatix-server.
   * @param jobResult result to submit
   * @return
   */
  def sendJobResult(jobResult: JobResult): Future[A]

  /**
   * Sends metrics that were collected by the collector to the server.
   * @param collectorId of the collector that collected the metrics.
   * @param metricMessage the metric message that was collected
   * @return
   */
  def sendMetrics(collectorId: String, metricMessage: MetricMessage): Future[A]

  /**
   * Sends the user report card from the initial interrogation to the server.
   * @param collectorId of the collector that issued the interrogation
   * @param reportCard the report of the interrogation
   * @return
   */
  def sendReportCard(collectorId: String, reportCard: InterrogationReportCard):Future[A]

  /**
   * Indicates a monitoring status change had happened for the device
   * @param collectorId of the collector that issued the interrogation
   * @param statusChange the report of the interrogation
   * @return
   */
  def sendStatusChange(collectorId: String, statusChange: ChangeMonitoringStatus):Future[A]

  /**
   * Add device.
   * @param name device name
   * @param ip device ip
   * @param id optional device id.
   * @return device id.
   */
  def addDevice(name: String, ip: String, id: Option[String]): Future[String]

  /**
   * Receives a device instance with toplogy for specified device.
   * @param id device id.
   * @return instance of [[com.daldatix.device.ExtendedDeviceInfo]]
   */
  def getDevice(id: String):Future[Option[ExtendedDeviceInfo]]

  /**
   * closes resources this API points to.
   */
  def close():Unit
}
