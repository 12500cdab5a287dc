package daldatix.collector.actors

import akka.actor.Status.Failure
import akka.actor.{ActorLogging, Props}
import akka.http.scaladsl.model.HttpResponse
import com.daldatix.collector.taskmanager.{Job, JobPriorityOrder, JobResult}
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import com.daldatix.utils.actors.UnhandledMessageListener
import daldatix.collector.actors.helper.JobExecutor
import daldatix.collector.api.server.ServerApi

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}

/**
  * This actor is the one that requests the Jobs from the server, and executes them.
  *
  * @param collectorId                the ID of this collector, to be used in any communication with the server.
  * @param jobExecutor                is used for the execution of the jobs that will be retrieved
  * @param allowedHeartbeatFailures   If non none, the collector would allow X faiures of heartbeats before some logic will trigger.
  */
class JobManager(
	collectorId: String,
	serverApi: ServerApi[HttpResponse],
	jobExecutor: JobExecutor,
	allowedHeartbeatFailures: Option[Int]
)(implicit val metricMeasurer: MetricMeasurer) extends InstrumentedActor with UnhandledMessageListener with ActorLogging {

	import JobManager._

	/**
	 * Future callbacks run on the actor's dispatcher, not inside message handling.
	 */
	implicit val ec: ExecutionContext = context.dispatcher

	val heartbeat = context.actorOf(CollectorHeartbeat.props(collectorId, serverApi, self, allowedHeartbeatFailures), CollectorHeartbeat.NAME)

	/**
	  * Starts the heartbeat right away and schedules the first jobs request.
	  */
	override def preStart(): Unit = {
		super.preStart()

		log.info("Collector Job Manager started.")
		// The heartbeat starts at once, while the first jobs request waits one interval.
		context.system.scheduler.scheduleOnce(0.second, heartbeat, CollectorHeartbeat.SayHello())
		context.system.scheduler.scheduleOnce(GET_JOBS_INTERVAL, self, RequestJobs)
	}

	override def receive: Receive = {
		case RequestJobs =>
			// Rescheduling before the request keeps polling alive every 10 seconds even if this
			// request fails or is slow, so requests can overlap.
			context.system.scheduler.scheduleOnce(GET_JOBS_INTERVAL, self, RequestJobs)
			unsafe(measureFuture(JOBS_REQUEST_MEASURE_KEY) { serverApi.getPendingJobs(collectorId) }) { jobsResponse =>
				if (jobsResponse.jobs.nonEmpty) {
					log.info(s"Received ${jobsResponse.jobs.size} new jobs.")
				}
				// The ordering is reversed, so higher priority comes first; within a priority,
				// jobs with no tasks come first, then the latest newest-task timestamp.
				val sortedJobs = jobsResponse.jobs.sorted(JobExecutionOrdering.reverse)
				executesInorder(sortedJobs)
			}

		case CollectorHeartbeat.SayHelloFailed(error) => onFailure(error)
		case Failure(error) => onFailure(error)

		case x => log.warning(s"job manager got unhandled message: $x")
	}

	/**
	 * When called from receive, rethrowing hands the error to this actor's supervisor.
	 */
	def onFailure(error: Throwable): Unit = {
		log.error(error.getMessage, error)
		throw error
	}

	/** Maps the result of a given future, and reports its failure to this actor, as a Failure. */
	private def unsafe[T, U](future: Future[T])(mapper: T => U): Unit = {
		future.map(mapper).onFailure {
			case e: Throwable => self ! Failure(e)
		}
	}

	/** Executes each job and reports its result to the server. */
	private def executesInorder(jobs: List[Job]): Unit = {
		// Each job starts without waiting for the previous one, so only the start order follows
		// the sort, not completion or reporting.
		jobs.foreach { job =>
			unsafe(jobExecutor.execute(job)(ec)) { executionResult =>
				val jobResult = JobResult(collectorId, executionResult.id, executionResult.taskResults)
				unsafe(measureFuture(JOBS_REPORTING_MEASURE_KEY) { serverApi.sendJobResult(jobResult) }) { response =>
					log.info(s"Reported Job:= ${job.jobId} with Tasks #:= ${job.tasks.size}.- status: ${response.status}")
				}
			}
		}
	}
}

object JobManager {
	def props(
		collectorId: String,
		serverApi: ServerApi[HttpResponse],
		jobExecutor: JobExecutor,
		allowedHeartbeatFailures: Option[Int])(implicit metricMeasurer: MetricMeasurer) =
		Props(new JobManager(collectorId, serverApi, jobExecutor, allowedHeartbeatFailures))

	private val GET_JOBS_INTERVAL = 10 seconds

	case object RequestJobs

	/** measurment keys */
	private val JOBS_REQUEST_MEASURE_KEY = "On-RequestJobs-Method:restClient.getPendingJobs"
	private val JOBS_REPORTING_MEASURE_KEY = "On-ReportJob-Method:restClient.sendJobResult"
}

object JobExecutionOrdering extends Ordering[Job] {
	override def compare(x: Job, y: Job): Int = {
		val jobPriorityComparision = JobPriorityOrder.compare(x.priority, y.priority)
		if (jobPriorityComparision == 0) secondLevelOrdering(x, y)
		else jobPriorityComparision
	}

	/**
	  * Second level ordering function - if the two jobs having the same priority, we will execute based on their timestamps
	  */
	private def secondLevelOrdering(x: Job, y: Job): Int = {
		(x.tasks.isEmpty, y.tasks.isEmpty) match {
			case (true, true) => 0
			case (true, false) => 1
			case (false, true) => -1
			case (false, false) => maxTimestamp(x) compare maxTimestamp(y)
		}
	}

	private def maxTimestamp(job: Job) = {
		job.tasks.map(_.timestamp).max
	}
}
