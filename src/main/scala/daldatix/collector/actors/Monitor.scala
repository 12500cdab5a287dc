/*
 * Runs the monitoring commands of one device on a repeating schedule. On StartMonitoring it gives
 * the device's monitoring commands that are not excluded to a child scheduler, and the scheduler
 * sends JobTick messages back. Each tick starts a short-lived CommandActor child, with at most
 * MAX_EXECUTORS running at once and extra ticks held in a queue. Each result goes to the device
 * registry and its executor is stopped. The command is then rescheduled, unless its output is
 * over-sized, in which case the device actor is told instead. The executor list and the queue are
 * parameters of the monitoring behaviour, so every update goes through changeState.
 */
package daldatix.collector.actors

import akka.actor.{ActorRef, PoisonPill, Props}
import daldatix.collector.actors.messages.{CollectionCommandFailure, CollectionCommandResultMessage, CollectionCommandSuccess}
import daldatix.collector.clients.ClientActors
import daldatix.collector.commands.{CollectorCommand, CollectorMonitoringCommand}
import daldatix.collector.commands.execution.MonitoringCommandExecutionResult
import daldatix.collector.recording.CommandRecorder
import com.daldatix.device.DeviceInfo
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import com.daldatix.metrics.MetricMessage
import com.daldatix.utils.actors.UnhandledMessageListener

import scala.collection.mutable

import java.util.UUID

object Monitor {
  def props(
    deviceInfo:             DeviceInfo,
    clientActors:           ClientActors,
    deviceRegistryActor:    ActorRef,
    deviceActor:            ActorRef,
    recorder:               Option[CommandRecorder],
    commands:               Set[CollectorCommand],
    resourceUtilizationChecker: Option[ActorRef],
    overSizedCommandFilter: Long => Boolean,
    excludedCommandNames:   Set[String]
  )(implicit metricMeasurer: MetricMeasurer): Props = Props(
    new Monitor(deviceInfo, clientActors, deviceRegistryActor, deviceActor, recorder, commands, resourceUtilizationChecker, overSizedCommandFilter, excludedCommandNames)
  )

  /**
   * The random UUID suffix gives two monitors of the same device id different actor names.
   */
  def name(deviceId: String): String = s"monitor-actor-device-id-$deviceId-${UUID.randomUUID()}"

  case object StartMonitoring

  case object ShutDown

  /**
   * Sent to the device actor when overSizedCommandFilter accepts a result size; that command is
   * not rescheduled afterwards.
   */
  case class MonitorCommandOverSized(deviceName: String, name: String, commandSize: Long)
}

/**
 * This actor will start monitoring a device pulling all information needed to understand the health of the device
 * @param deviceInfo the information of the device that we are monitoring
 */
class Monitor(
    deviceInfo:             DeviceInfo,
    clientActors:           ClientActors,
    deviceRegistryActor:    ActorRef,
    deviceActor:            ActorRef,
    recorder:               Option[CommandRecorder],
    commands:               Set[CollectorCommand],
    resourceUtilizationChecker: Option[ActorRef],
    overSizedCommandFilter: Long => Boolean,
    initExcludedCommandNames:   Set[String]
)(implicit val metricMeasurer: MetricMeasurer) extends InstrumentedActor with UnhandledMessageListener {

  import daldatix.collector.actors.Monitor._

  /**
   * Limits how many CommandActor children run at once; ticks that arrive while this many are
   * running wait in the queue.
   */
  val MAX_EXECUTORS = 30
  /**
   * Mutable copy that grows with each over-sized command name; it is read only when
   * StartMonitoring filters the command set.
   */
  val excludedCommandNames = mutable.Set[String]() ++ initExcludedCommandNames

  var monitorDevice    = deviceInfo
  var successes        = List[CollectionCommandSuccess]()
  /**
   * The scheduler is a child, so it stops together with this actor.
   */
  val schedulerRef     = context.actorOf(SchedulerActor.props(metricMeasurer), s"${SchedulerActor.name}-${deviceInfo.deviceId}")

  /**
   * Keeps the sender of a queued tick, so the TaskExecuted reply still reaches the scheduler when
   * the tick is replayed later.
   */
  case class CommandMessage(cmd: JobTick, origSender: ActorRef)

  override def receive = {
    case StartMonitoring =>
      // The behaviour switches before scheduling, so ticks from the scheduler arrive in monitoring
      // rather than in the initial receive, which has no JobTick case.
      changeState(monitoring(List(), List()), "Monitoring")
      val monitoringCommands = commands.collect {
        case monitoringCommand: CollectorMonitoringCommand => monitoringCommand
      }.filter(cmd => !excludedCommandNames.contains(cmd.meta.name)).toList
      scheduleMonitoringJobs(deviceInfo, monitoringCommands)
    case ShutDown => shutdown()
  }

  /**
   * executors holds the running CommandActors and waitingCommands holds the queued ticks, newest
   * first because new ones are prepended.
   */
  def monitoring(executors: List[ActorRef], waitingCommands: List[CommandMessage]): Receive = {
    case m: CollectionCommandResultMessage =>
      log.debug(s"Command ${m.command.meta.name} completed with result ${m.getClass.getName} , device ${deviceInfo.fullName} executors: ${executors.size}")
      deviceRegistryActor ! m
      val origSender = sender()
      // Each executor runs exactly one command and is stopped once its result arrives; a sender
      // that is not an executor leaves the list unchanged.
      origSender ! PoisonPill
      val updatedExecutors: List[ActorRef] = executors.filterNot(_ == origSender)

      m match {
        case CollectionCommandSuccess(device, command, MonitoringCommandExecutionResult(metrics, size)) =>
          // An over-sized result takes the command out of rotation, but its metrics are still
          // metered and forwarded below.
          if (overSizedCommandFilter(size)) {
            excludedCommandNames += command.meta.name
            deviceActor ! MonitorCommandOverSized(deviceInfo.name, command.meta.name, size)
          } else {
            reschedule(m.device, command)
          }

          val metricsThroughput = metricMeasurer.getMeter("com.daldatix.collector.monitor_metrics_throughput")
          metricsThroughput.mark(metrics.size)
          val metricsSizeThroughput = metricMeasurer.getMeter("com.daldatix.collector.monitor_command_size_throughput")
          metricsSizeThroughput.mark(SizeUtils.bitsToMegabyte(size))

          // The resource checker is optional; when it is None, the metrics only go to the meters.
          resourceUtilizationChecker.foreach(_ ! MetricMessage(metrics.toList))

        case CollectionCommandFailure(device, command, failure) =>
          log.warning(s"Got Failure result on device: ${device.fullName} command: ${command.meta.name}, $failure")
          //still want to reschedule
          reschedule(m.device, command)

      }
      // With a slot now free, the head of the queue is replayed, for example at 30 executors one
      // finishes, 29 remain, and the replayed tick starts a new executor.
      waitingCommands match {
        case Nil =>
          changeState(monitoring(updatedExecutors, List()), s"Monitoring-${updatedExecutors.size}; 0")

        case j :: js =>
          // Sending with origSender makes sender() in the replayed JobTick case the scheduler, not
          // this actor.
          self.tell(j.cmd, j.origSender)
          changeState(monitoring(updatedExecutors, js), s"Monitoring-${updatedExecutors.size}; ${js.size - 1}")
      }
    case tick: JobTick =>
      // At capacity, the tick is only queued and gets no TaskExecuted reply yet.
      if (executors.size >= MAX_EXECUTORS) {
        val c = CommandMessage(tick, sender())
        changeState(monitoring(executors, c :: waitingCommands), s"Monitoring-${executors.size + 1}; ${waitingCommands.size}")
      } else {
        val JobTick(device, command) = tick
        val executor = executeCommand(command, device)
        val es = executor :: executors

        log.info(s"Command ${command.meta.name} sent to execute ${es.size}; ${waitingCommands.size}")
        changeState(monitoring(es, waitingCommands), s"Monitoring-${es.size}; ${waitingCommands.size}")
        // The scheduler hears TaskExecuted only after an executor has been started for the tick.
        sender() ! TaskExecuted(tick)
      }
    case ShutDown =>
      shutdown()
  }

  def shutdown(): Unit = {
    log.info("Shutting down monitoring")
    // stop scheduler and shutdown monitoring
    schedulerRef ! CancelScheduledTasks
    context.stop(self)
  }

  private def reschedule(device: DeviceInfo, command: CollectorCommand): Unit = {
    command match {
      case c: CollectorMonitoringCommand => schedulerRef ! RescheduleTask(device, c)
      // Commands that are not monitoring commands are never rescheduled.
      case _ =>
    }
  }

  private def executeCommand(command: CollectorCommand, device: DeviceInfo): ActorRef = {
    command match {
      case monitoringCommand: CollectorMonitoringCommand =>
        val executor = createExecutor(clientActors, device, command.meta.name, recorder)
        executor ! CommandActor.ExecuteCommand(monitoringCommand, device)
        executor

      case _ =>
        // The exception escapes the message handler, so the actor's supervisor decides what
        // happens next.
        throw new IllegalArgumentException("Scheduler ticks only Monitoring Commands")
    }
  }

  private def createExecutor(clientActors: ClientActors, device: DeviceInfo, commandName: String, recorder: Option[CommandRecorder]): ActorRef = {
    // The random suffix keeps names unique: the previous executor of this command may still exist
    // until its PoisonPill is processed, and a command sent to it would be lost.
    val name = s"${CommandActor.name(device.deviceId, commandName)}-${UUID.randomUUID()}"
    context.actorOf(CommandActor.props(clientActors, recorder), name)
  }

  private def scheduleMonitoringJobs(device: DeviceInfo, commands: List[CollectorMonitoringCommand]): Unit = {
    if (commands.nonEmpty) {
      log.info(s"Start running commands on device ${device.fullName} - Total: ${commands.size} commands")
      log.debug(s"Scheduling monitoring commands for device ${device.fullName}")
      // An empty command list sends nothing to the scheduler, so no ticks ever arrive.
      schedulerRef ! ScheduleInitialTasks(device, commands)
    } else {
      log.warning("No monitoring commands found to be run.")
    }
  }
}
