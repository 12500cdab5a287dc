package daldatix.collector.actors

import akka.actor.{ActorRef, ActorSystem, Cancellable, Props}
import akka.dispatch.MessageDispatcher
import com.daldatix.device.DeviceInfo
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import com.daldatix.utils.actors.{ ActorHelper, UnhandledMessageListener }
import daldatix.collector._
import daldatix.collector.actors.messages._
import daldatix.collector.clients.ClientActors
import daldatix.collector.commands.CollectorCommand
import daldatix.collector.recording.{ CommandFinishStatusCodes, CommandRecordContext, CommandRecorder, CommandRecordingSupport }

import scala.concurrent.duration._
import scala.language.postfixOps

/**
 * This is perhaps one of the most important actors in the hierarchy of collector actors.
 * It accepts a request to run a command, runs it and returns an event on the other side with the command results.
 *
 * This actor can be in 2 states : receive and waitingForResult
 */
class CommandActor(clientActors: ClientActors, recorder: Option[CommandRecorder])(implicit val metricMeasurer: MetricMeasurer)
    extends InstrumentedActor
    with UnhandledMessageListener
    with CommandProcessing
    with CommandRecordingSupport {
  final val COMMAND_TIMEOUT = 10 minutes

  implicit val system: ActorSystem = context.system
  implicit val executionContext: MessageDispatcher = system.dispatchers.lookup("akka.commands-dispatcher")
  var timer: Option[com.daldatix.instrument.measures.metrics.Timer] = None
  var commandTimeout: Option[Cancellable] = None
  var numOfExecutions: Long = 0

  override def receive: Receive = {
    case CommandActor.ExecuteCommand(cmd, device) ⇒ {
      val recordContext = getRecordContext(recorder, cmd, device.ipAddress)
      timerStart(cmd, device)
      startCommandExecution(cmd, device, recordContext)
    }
  }

  /**
   * @param replyTo original sender that sent the [[ExecuteCommand]] message
   * @param recordContext Command execution record context or [[None]] if no recorder is enabled
   */
  def waitingForResult(handler: ActorRef, replyTo: ActorRef, recordContext: Option[CommandRecordContext]): Receive = {
    case collectionResult: CollectionCommandResultMessage ⇒ {
      handleResult(replyTo, collectionResult, recordContext)
      // While waiting, ExecuteCommand is not matched, so each actor runs at most one command at a
      // time.
      changeState(receive, "receive")
    }
    // The timeout is only passed on to the handler; this actor stays in waitingForResult until the
    // handler sends a result message.
    case timeout: CommandTimeout ⇒ handler ! timeout
  }

  def handleResult(replyTo: ActorRef, result: CollectionCommandResultMessage, recordContext: Option[CommandRecordContext]): Unit = {
    result match {
      case success: CollectionCommandSuccess ⇒ {
        timerFinish()
        recordContext.foreach(_.finishRecordData(CommandFinishStatusCodes.CommandSuccess))
      }
      case failure: CollectionCommandFailure ⇒ {
        // A failed run drops the timer without stopping it, so only successful runs are timed.
        timer = None
        recordContext.foreach(_.finishRecordData(CommandFinishStatusCodes.CommandFailure))
      }
    }

    // Does nothing on the early failure paths, where no timeout was scheduled.
    cancelTimeoutMessage()
    replyTo ! result
  }

  private def startCommandExecution(cmd: CollectorCommand, device: DeviceInfo, recordContext: Option[CommandRecordContext]): Unit = {
    val steps = cmd.steps.map(CommandProcessing.CollectorCommandStepWithVariables(_)).toList
    // Only the first step selects the operation. With no steps this is None and the command fails.
    val maybeRequest = steps.headOption.map(step ⇒ getOperation(step, cmd, device))
    log.info(s"Executor on receive execute command ${cmd.meta.name} with operation ${maybeRequest} ")

    maybeRequest match {
      case None ⇒ {
        val msg = s"Executor Could not extract operation for command ${cmd.meta.name} for device: ${device.fullName}"
        log.warning(msg)
        // Replies with a failure but stays in receive, ready for the next command.
        handleResult(this.sender(), CollectionCommandFailure(device, cmd, CommandFailure(cmd.meta.name, GenericFailure(msg))), recordContext)
      }
      case Some(request) ⇒ {
        // Find the client capable of handling this request. If non is found, respond with failure.
        clientActors.clientActor(request.operation).fold {
          val msg = s"Executor No appropriate client found for operation ${request.operation}, command: ${cmd.meta.name} did not execute"
          log.warning(msg)
          handleResult(this.sender(), CollectionCommandFailure(device, cmd, CommandFailure(cmd.meta.name, GenericFailure(msg))), recordContext)
        } { client ⇒
          {
            // The counter keeps child names unique when an earlier handler for the same command is
            // still alive.
            numOfExecutions += 1
            val handler = context.actorOf(
              ResultsHandler.props(client, steps.head, steps.tail, device, System.currentTimeMillis(), Nil, cmd, Nil, recordContext, self),
              s"HandlerFromCommand-${ActorHelper.validateName(request.commandName)}-$numOfExecutions"
            )
            // The handler is given as sender, so the client replies to the handler and not to this
            // actor.
            client.tell(request, handler)
            // sender() is only valid while this message is processed, so the requester is captured
            // here for the later reply.
            changeState(waitingForResult(handler, this.sender(), recordContext), "waitingForResult")
            // Scheduled only after a handler is started, so the early failure paths never leave a
            // timeout pending. The timeout goes to self and is forwarded to the handler while
            // waiting.
            commandTimeout = Some(context.system.scheduler.scheduleOnce(COMMAND_TIMEOUT) { self ! CommandTimeout(cmd) })
          }
        }
      }
    }
  }

  private def cancelTimeoutMessage(): Unit = {
    if (commandTimeout.nonEmpty) {
      commandTimeout.foreach(_.cancel()) // cancel timeout message to self
      commandTimeout = None
    }
  }

  private def timerStart(cmd: CollectorCommand, device: DeviceInfo) = {
    val timerName = s"${device.fullName}-${cmd.meta.name}"
    timer = Option(findTimer(timerName).time())
  }

  private def timerFinish() = timer foreach (_ stop ())

}

object CommandActor {

  def props(clientActors: ClientActors, recorder: Option[CommandRecorder])(implicit metricMeasurer: MetricMeasurer) =
    Props(new CommandActor(clientActors, recorder))

  /**
   * Generate a human readable actor name.
   *
   * @param deviceId Device id to run the command on
   * @param commandName Name of the command to run
   * @return Validated actor name
   */
  def name(deviceId: String, commandName: String): String = {
    val name = s"CommandActor-Device:$deviceId-Command:$commandName"
    ActorHelper.validateName(name)
  }

  /**
   * Start executing a command. [[CommandActor]] should reply with either a [[CollectionCommandSuccess]]
   * or [[CollectionCommandFailure]]
   *
   * @param command command to execute
   * @param device device to run command on
   */
  case class ExecuteCommand(command: CollectorCommand, device: DeviceInfo)

}
