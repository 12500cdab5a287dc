package daldatix.collector.actors.helper

import akka.actor.{ActorRef, PoisonPill}
import akka.pattern.ask
import akka.util.Timeout
import com.daldatix.collector.ChangeMonitoringStatus
import com.daldatix.collector.taskmanager._
import daldatix.collector.actors._
import daldatix.collector.helpers.Converters

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

/**
 * Runs the tasks of a job: device and credential-set tasks on the device registry, test
 * interrogations on the test manager, and turns each reply into a [[TaskResult]].
 */
class JobExecutor(deviceRegistry: ActorRef, testManager: ActorRef) {
  import JobExecutor._

  def execute(job: Job)(implicit ec: ExecutionContext): Future[JobExecutionResult] =
    Future.sequence(job.tasks.toList.map(task => executeTask(task).recover {
      case NonFatal(e) => TaskFailure(task.taskId, task.name, s"Task ${task.name} failed: ${e.getMessage}", Converters.throwableToStackTrace(Some(e)))
    })).map(JobExecutionResult(job.jobId, _))

  private def executeTask(task: Task)(implicit ec: ExecutionContext): Future[TaskResult] = task match {
    case _: TestInterrogationTask =>
      testManager.ask(task)(InterrogationTimeout).mapTo[TaskResult]
    case _: AddDeviceTask | _: RemoveDeviceTask | _: PlaceCredentialSetsTask | _: UpdateCredentialSetTask | _: RemoveCredentialSetTask | _: StopMonitoringTask =>
      deviceRegistry.ask(task)(TaskTimeout).mapTo[ConsumerReportMessage].map(toTaskResult(task, _))
    // The device answers these with its monitoring status afterwards.
    case _: StartMonitoringTask | _: SuspendMonitoringTask | _: ResumeMonitoringTask =>
      deviceRegistry.ask(task)(TaskTimeout).mapTo[ChangeMonitoringStatus]
        .map(status => TaskSuccess(task.taskId, task.name, s"Monitoring of device ${status.device.fullName}: ${status.action}"))
    // Losing its registry stops the collector root, and the collector watcher starts a new one.
    case _: RestartCollectorTask =>
      deviceRegistry ! PoisonPill
      Future.successful(TaskSuccess(task.taskId, task.name, "Collector is restarting"))
  }

  private def toTaskResult(task: Task, reply: ConsumerReportMessage): TaskResult = {
    def failure(t: Option[Throwable]) =
      TaskFailure(task.taskId, task.name, s"Task ${task.name} failed: ${t.map(_.getMessage).getOrElse(reply.toString)}", Converters.throwableToStackTrace(t))

    reply match {
      case DeviceAddingFailed(_, t) => failure(t)
      case DeviceRemovingFailed(_, t) => failure(t)
      case CredentialsSetsUpdateFailed(_, t) => failure(t)
      case success => TaskSuccess(task.taskId, task.name, success.toString)
    }
  }
}

object JobExecutor {
  /** A test interrogation runs every interrogation command the device answers. */
  val InterrogationTimeout = Timeout(10.minutes)
  val TaskTimeout = Timeout(30.seconds)

  case class JobExecutionResult(id: String, taskResults: List[TaskResult])
}
