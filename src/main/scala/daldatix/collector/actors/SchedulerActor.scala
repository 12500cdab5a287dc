package daldatix.collector.actors

import java.util.UUID

import akka.actor.{ActorRef, Cancellable, Props, Terminated}
import com.daldatix.device.DeviceInfo
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import com.daldatix.utils.actors.UnhandledMessageListener
import daldatix.collector.commands.{CollectorCommand, CollectorMonitoringCommand}

import scala.concurrent.duration._

sealed trait SchedulerJobMessage

/**
 * Schedules a new task to run.
 *
 * @param device the device the task is for.
 * @param job the job to schedule.
 * @param initDelay the initial delay of the task.
 */
case class ScheduleTask(device: DeviceInfo, job: CollectorCommand, initDelay: FiniteDuration = 0 seconds) extends SchedulerJobMessage

/**
 * Reschedules a task to run based on its interval.
 *
 * @param device the device the task is for.
 * @param job the job to schedule.
 */
case class RescheduleTask(device: DeviceInfo, job: CollectorMonitoringCommand) extends SchedulerJobMessage

/**
 * Initializes a task with all of its initial scheduled sub tasks.
 *
 * @param device the device the task is for.
 * @param jobs the initial jobs to schedule.
 */
case class ScheduleInitialTasks(device: DeviceInfo, jobs: List[CollectorCommand]) extends SchedulerJobMessage

/**
 * Indicates that a task was executed.
 *
 * @param tick the tick of the task that was executed.
 */
case class TaskExecuted(tick: JobTick)

/**
 * Cancels all scheduled tasks for the device.
 */
case object CancelScheduledTasks

/**
 * Represents a single "tick" of a scheduled command.
  *
  * @param device the device the command runs for.
 * @param job the command that should run.
 */
case class JobTick(device: DeviceInfo, job: CollectorCommand) {
  /**
   * A fresh random id for every tick, even for the same device and job, so each scheduling gets
   * its own map key. The id is not a constructor field, so it plays no part in case-class
   * equality.
   */
  val id = UUID.randomUUID().toString
}

/**
 * Responsible for triggering jobs for a device.
 *
 */
object SchedulerActor {
  def props(metricMeasurer: MetricMeasurer): Props = Props(new SchedulerActor(metricMeasurer))

  val name = "Scheduler"
}

class SchedulerActor(val metricMeasurer: MetricMeasurer) extends InstrumentedActor with UnhandledMessageListener {
  val scheduler = context.system.scheduler
  implicit val execution = context.dispatcher

  case class ExecutedTask(executedBy: ActorRef, task: Cancellable)

  override def preStart(): Unit = {
    super.preStart()
    setStateName("scheduling")
  }

  override  def receive: Receive = scheduling(Map[String, ExecutedTask]())

  def scheduling(scheduledTasks: Map[String, ExecutedTask]): Receive = {
    case ScheduleInitialTasks(device, jobs) =>
      // Schedule each job to happen immediately within this actor.
      for(job <- jobs) {
        // forward keeps the original sender, so each ScheduleTask watches that requester and sends
        // the tick to it rather than to this actor.
        self forward ScheduleTask(device, job)
      }
    case RescheduleTask(device, job) =>
      val requester = sender()

      job.meta.interval match {
        case Some(interval) =>
          val tick = JobTick(device, job)
          // The tick is sent straight to the requester. Its map entry stays until a TaskExecuted
          // with this tick's id arrives, or until cancellation.
          val task = scheduler.scheduleOnce(interval, requester, tick)
          // No need to watch since this should be a short lived schedule
          context.become(scheduling(scheduledTasks + (tick.id -> ExecutedTask(requester, task))))
          log.info(s"Job ${job.meta.name} rescheduled to run in $interval for device ${device.ipAddress}")
        // Nothing is scheduled or recorded, so a job without an interval does not recur.
        case None =>
        // don't schedule stuff that doesn't have an interval...
      }

    case ScheduleTask(device, job, initDelay) =>
      // This is a one-off scheduling, meaning it's the initial scheduler request for this connection.
      // This means that we also need to watch this requester.
      val requester = sender()

      val tick = JobTick(device, job)
      val task = scheduler.scheduleOnce(initDelay, requester, tick)
      // Watching makes a Terminated message arrive when the requester dies, so its pending ticks
      // can be cancelled. Watching an actor that is already watched has no further effect.
      context.watch(requester)
      context.become(scheduling(scheduledTasks + (tick.id -> ExecutedTask(requester, task))))
      log.info(s"Job ${job.meta.name} scheduled to run in $initDelay for device ${device.ipAddress}")

    case TaskExecuted(tick) =>
      // Removing an id that is not in the map leaves the map unchanged.
      context.become(scheduling(scheduledTasks - tick.id))

    case CancelScheduledTasks =>
      // Cancel each scheduled task.
      scheduledTasks.foreach { case (id, task) =>
        // Cancelling a tick that has already fired has no effect.
        task.task.cancel()
      }

      // Since we just cancelled all scheduled tasks, there's no point keeping any records.
      // Just "become" the same thing with no scheduled tasks.
      context.become(scheduling(Map[String, ExecutedTask]()))
    case Terminated(handler) =>
      // Find tasks that were supposed to be executed by the element that died. Also, cancel them.
      val canceled = scheduledTasks collect { case (id, task) if task.executedBy == handler => {
        task.task.cancel()
        id
      }}

      context.become(scheduling(scheduledTasks -- canceled))
  }

}
