/*
 * Runs a command's parsing without a device. execute loads the per-step parsing inputs into a
 * dummy client actor for that command, then sends ExecuteCommand to a CommandActor whose remote
 * operations all resolve to that dummy actor. It blocks for the outcome and returns it as a Try.
 * Actors are found by name under /user and created only if absent, so repeated runs for one
 * command reuse them. After each run the inputs are cleared in a finally block.
 */
package daldatix.collector.commandrunner

import akka.actor._
import akka.pattern.ask
import akka.util.Timeout
import com.daldatix.device.DeviceInfo
import com.daldatix.instrument.measures.EmptyMeasurer
import daldatix.collector.{CommandFailure, GenericFailure}
import daldatix.collector.actors.CommandProcessing.OperationRequest
import daldatix.collector.actors.messages.{CollectionCommandFailure, CollectionCommandResultMessage, CollectionCommandSuccess, OperationFailResponse, OperationSuccessResponse}
import daldatix.collector.actors.CommandActor
import daldatix.collector.clients.ClientActors
import daldatix.collector.commands.CollectorCommand
import daldatix.collector.commands.execution.CommandExecutionResult
import daldatix.collector.commands.remote.RemoteOperation
import daldatix.collector.recording.CommandRecorder

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContextExecutor}
import scala.util.{Failure, Success, Try}
import scala.util.control.NonFatal

/**
 * Executes a command's parsing using a [[CommandActor]] whose remote operations are answered by a dummy client actor
 */
class CommandParserExecutor(system: ActorSystem) {
  import CommandParserExecutor._

  /**
   * Runs the mapTo/map and recover callbacks on the futures below.
   */
  private implicit val dispatcher: ExecutionContextExecutor = system.dispatcher

  /** Returns the result of executing the given command with the given parsing input */
  def execute(command: CollectorCommand, input: CommandParsingInput, timeout: FiniteDuration, recorder: Option[CommandRecorder]): Try[CommandExecutionResult] = {
    val dummyClientActor = getDummyClientActor(command.meta.name)

    def setInput(remoteOperationToInputs: Map[RemoteOperation, CommandStepParsingInput[_]]): Unit = {
      implicit val setInputTimeout = Timeout(10 seconds)
      // Blocks until the dummy actor acknowledges, so the inputs are in place before the command
      // is sent. The ask itself fails after 10 seconds.
      Await.result(dummyClientActor ? SetInput(remoteOperationToInputs), Duration.Inf)
    }

    try {
      // Steps and input steps are paired by position, and zip drops the surplus of the longer
      // list. If one remote operation appears twice, toMap keeps the input of the later step.
      val remoteOperationToInputs = command.steps.map(_.remote).zip(input.steps).toMap
      setInput(remoteOperationToInputs)
      execute(command, recorder)(Timeout(timeout))
    } finally {
      setInput(Map.empty) // Cleaning the test input from the dummy client actor
    }
  }

  private def execute(command: CollectorCommand, recorder: Option[CommandRecorder])(implicit timeout: Timeout): Try[CommandExecutionResult] = {
    try {
      val executor = getCommandActor(command.meta.name, recorder)

      // The reply is turned into an Either so that a failure result becomes Left. A reply of
      // another type fails mapTo and ends in the NonFatal case below.
      val resFuture = (executor ? CommandActor.ExecuteCommand(command, DeviceInfo("", "", "", Map.empty))).mapTo[CollectionCommandResultMessage] map {
        case CollectionCommandSuccess(_, _, commandResult) => Right(commandResult)
        case CollectionCommandFailure(_, _, failure) => Left(failure)
      }

      Await.result(resFuture, Duration.Inf) match {
        case Right(result) => Success(result)
        case Left(failure) => Failure(failure)
      }
    } catch {
      // Ask timeouts, actor lookup errors and wrong reply types all land here and are wrapped as a
      // GenericFailure for this command.
      case NonFatal(e) =>
        Failure(CommandFailure(command.meta.name, GenericFailure("An unexpected error occurred", Some(e))))
    }
  }

  private def getDummyClientActor(commandName: String) = getOrCreateActor(s"dummy-client_$commandName") {
    Props(new DummyClientActor())
  }

  /**
   * The props block runs only when no actor of this name exists, so the recorder an actor is
   * created with stays in use; the name holds the recorder, so another recorder gets its own actor.
   */
  private def getCommandActor(commandName: String, recorder: Option[CommandRecorder]) = getOrCreateActor(CommandActor.name("", commandName) + recorder.fold("")(r => s"-recorder-${System.identityHashCode(r)}")) {
    val dummyClientActor = getDummyClientActor(commandName)
    val clients = new ClientActors {
      override def clientActor(remote: RemoteOperation)(implicit system: ActorSystem): Option[ActorRef] = Some(dummyClientActor)
      override def stopAll()(implicit actorRefFactory: ActorRefFactory): Unit = {}
      override def getClients = Nil
      override def isEmpty: Boolean = false
    }
    CommandActor.props(clients, recorder)(EmptyMeasurer)
  }

  /**
   * Resolves an existing actor by path first. Any lookup failure, including the 10-second resolve
   * timeout, falls back to creating the actor from props under that name.
   */
  private def getOrCreateActor(name: String)(props: => Props) = {
    Await.result(system.actorSelection(s"/user/$name").resolveOne()(10 seconds).recover[ActorRef] {
      case _ => system.actorOf(props, name)
    }, Duration.Inf)
  }
}

object CommandParserExecutor {
  /**
   * Replaces the dummy actor's whole input map. An empty map clears it.
   */
  private case class SetInput(remoteOperationToInputs: Map[RemoteOperation, CommandStepParsingInput[_]])

  private class DummyClientActor extends Actor {
    /**
     * Holds the inputs for the current run. It is replaced only when a SetInput message arrives.
     */
    @volatile
    var remoteOperationToInputs = Map.empty[RemoteOperation, CommandStepParsingInput[_]]

    override def receive: Receive = {
      case OperationRequest(operation, commandName, vars, _) =>
        // An operation with no loaded input makes the map lookup throw. Errors from
        // dynamicVariablesToData are caught the same way. Both are answered as an
        // OperationFailResponse, so the actor keeps running.
        val response = Try(remoteOperationToInputs(operation).dynamicVariablesToData(vars)) match {
          case Success(input) => OperationSuccessResponse(commandName, input, vars)
          case Failure(e) => OperationFailResponse(commandName, GenericFailure(s"Failed to find matching input", Some(e)), vars)
        }
        sender() ! response
      case SetInput(remoteOperationToInputs) =>
        this.remoteOperationToInputs = remoteOperationToInputs
        sender() ! 1 // Sending something because it's an "ask"
    }
  }

}
