/*
 * Buffers metrics from ReportMetric messages, tagging each with its device id and an optional step
 * interval, and posts them to the server as one batch when the queue grows past a size threshold
 * or a one-shot timer fires, whichever comes first. The queue and the pending timer are not fields
 * but parameters of receive, swapped in with context.become; preStart installs the first state. A
 * failed send comes back as MetricsNotReported and rejoins the queue. Report cards have platform
 * tags stripped before sending, and status changes are forwarded as they arrive.
 */
package daldatix.collector.actors

import akka.actor.{Props, Cancellable, ActorLogging}
import akka.http.scaladsl.model.HttpResponse
import akka.stream.ActorMaterializer
import com.daldatix.boot.config.Configuration
import com.daldatix.collector.{ChangeMonitoringStatus, InterrogationReportCard}
import com.daldatix.device.DeviceInfo
import com.daldatix.metrics.{Metric, MetricMessage, GlobalTags}
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import daldatix.collector.api.server.ServerApi
import daldatix.collector.commands.GlobalVariablesNames
import scala.concurrent.duration.FiniteDuration

/**
 * Timer tick that flushes the queue; only createReportTask schedules it.
 */
case object ReportMetrics

/**
	* Reports metrics and events to server
	* @param collectorId  id of the collector
	* @param serverApi Provider of API to server
	*/
class Reporter(collectorId: String, serverApi: ServerApi[HttpResponse], config: Configuration)(implicit val metricMeasurer: MetricMeasurer) extends InstrumentedActor with ActorLogging {

	implicit val dispatcher = context.dispatcher
	implicit val materializer = ActorMaterializer()(context)

	/**
	 * A flush needs the size to exceed this, so with 100 the 101st distinct metric triggers it.
	 */
	val thresholdForSend = config.getInt("collector.actors.reporter.metrics-threshold-for-send")
	val timeThresholdForSend = config.getDuration("collector.actors.reporter.time-threshold-for-send")

	@throws(classOf[Exception])
	override def preStart() = {
		super.preStart()
		context.become(receive(Set.empty, createReportTask))
	}

	/**
	 * One-shot, so every flush has to arm the next timer itself.
	 */
	def createReportTask = context.system.scheduler.scheduleOnce(timeThresholdForSend, self, ReportMetrics)
	/**
	 * Matches nothing; preStart replaces it before any message is handled.
	 */
	override def receive: Receive = Map.empty

	/**
	 * As the queue is a Set, a metric equal to one already queued, tags included, is kept and sent
	 * once.
	 */
	def receive(metricQueue: Set[Metric], reportTask: Cancellable): Receive = {
		case report: InterrogationReportCard => {
			val reportCardToSend = censorReportCard(report)
			val device: DeviceInfo = reportCardToSend.deviceInfo
			val eventualResponse = serverApi.sendReportCard(collectorId, reportCardToSend)
			eventualResponse.foreach { response =>
				if (device.tags.nonEmpty)
					log.info(s"Reported new tags for device ${device.fullName}: tags: ${device.tags.mkString(", ")}, status: {}", response.status)
				else
					log.warning(s"Reported no tags found for device ${device.fullName}. status: {}", response.status)
			}
		}
		case Reporter.ReportMetric(device, metrics, interval) => {
			val intervalTag = interval match {
				// Some(90 seconds) gives a step tag of "90"; any fraction of a second is dropped
				// by toSeconds.
				case Some(i) => Map[String, String](GlobalTags.TsStepTag -> i.toSeconds.toString)
				case None => Map.empty[String,String]
			}
			val deviceIdTag = Map(GlobalTags.DeviceId -> device.deviceId)
			val updatedMetricSet = metrics.map(_.withTags(deviceIdTag ++ intervalTag))
			val updatedQueue = metricQueue ++ updatedMetricSet
			// Keeps the grown queue when it stays under the threshold; the branch below overrides
			// it.
			context.become(receive(updatedQueue, reportTask))
			if (updatedQueue.size > thresholdForSend) {
				// The timer restarts so the next timed flush is a full period after this one.
				reportTask.cancel()
				reportMetrics(updatedQueue)
				context.become(receive(Set.empty, createReportTask))
			}
		}
		case ReportMetrics => {
			// A tick already on its way when a threshold flush armed the next timer cancels that timer,
			// so only one timer runs.
			reportTask.cancel()
			reportMetrics(metricQueue)
			context.become(receive(Set.empty, createReportTask))
		}
		case Reporter.MetricsNotReported(metrics) => {
			// Sent with the next flush.
			context.become(receive(metricQueue ++ metrics, reportTask))
		}
		case status: ChangeMonitoringStatus => {
			reportMonitoringStatusChange(status)
		}
		// Responses that arrive as messages are ignored.
		case response: HttpResponse =>
	}

	def reportMonitoringStatusChange(statusChange: ChangeMonitoringStatus) = {
		val eventualResponse = serverApi.sendStatusChange(collectorId, statusChange)
		eventualResponse.foreach { response =>
			log.info(s"Reported ${statusChange.action} monitoring on device ${statusChange.device.fullName} to server status: {}", response.status)
		}
	}

	def reportMetrics(metricQueue: Set[Metric]) {
		if (metricQueue.isEmpty) // Don't report empty sets.
			return
		log.info(s"Collector $collectorId reporting ${metricQueue.size} metrics")
		// Marked before sending, so a batch that is retried after a failure is counted again.
		val throughput = metricMeasurer.getMeter("com.daldatix.collector.metric_throughput")
		throughput.mark(metricQueue.size)

		val metricMessage = MetricMessage(metricQueue.toList)
		val eventualResponse = serverApi.sendMetrics(collectorId, metricMessage)
		eventualResponse.foreach { response =>
			log.info(s"Reported new ${metricQueue.size} new metrics to server status: {}", response.status)
			log.debug(s"$metricMessage")
		}
		// The batch goes back to the queue through a message, as the queue is this actor's state.
		eventualResponse.failed.foreach { e =>
			log.warning(s"Failed to report ${metricQueue.size} metrics to server, keeping them for the next report: {}", e.getMessage)
			self ! Reporter.MetricsNotReported(metricQueue)
		}
	}

	def censorReportCard(reportCard: InterrogationReportCard) = {
		// Remove all platform tags from device before reporting report card
		val fullTags = reportCard.deviceInfo.tags
		// Drops every tag named in AllTagsNames and leaves the rest.
		val device = reportCard.deviceInfo.copy(tags = fullTags -- GlobalVariablesNames.AllTagsNames)
		reportCard.copy(deviceInfo = device)
	}
}

object Reporter {
	val name = "reporter"
	/**
	 * The actor is built from the given arguments plus the implicit measurer in scope.
	 */
	def props(collectorId: String, serverApi: ServerApi[HttpResponse], config: Configuration)(implicit metricMeasurer: MetricMeasurer) : Props = Props(new Reporter(collectorId, serverApi, config))
	case class ReportMetric(device: DeviceInfo, metrics: Set[Metric], interval: Option[FiniteDuration])
	case class MetricsNotReported(metrics: Set[Metric])
}
