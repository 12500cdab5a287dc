/*
 * Defines immutable records for the result of a command run on a remote host. The command record
 * holds its address, start and finish timestamps, overall status and a sequence of step records.
 * Each step holds the protocol used, the request sent, its output and an optional latency.
 * Protocol and status are sealed sets of case objects, each with a string name.
 */
package daldatix.collector.recording

import daldatix.collector.recording.CommandFinishStatusCodes.CommandFinishStatusCode
import daldatix.collector.recording.RemoteProtocols.RemoteProtocol

import scala.concurrent.duration.FiniteDuration

/**
 * The command remote output of a command, may include a one or more command steps.
 */
case class CommandRemoteOutput(commandName: String,
                               commandType: String,
                               ipAddress: String,
                               steps: Seq[CommandStepOutput],
                               startTimestamp: Long,
                               finishTimestamp: Long,
                               commandFinishStatus: CommandFinishStatusCode)

/**
 * Latency is an Option, so a step can be recorded without a measured duration.
 */
case class CommandStepOutput(protocol: RemoteProtocol,
                           remoteRequest: String,
                           output: String,
                           outputLength: Int,
                           timestamp: Long,
                           latency: Option[FiniteDuration])

object RemoteProtocols {
  sealed trait RemoteProtocol {
    val name: String
  }

  /**
   * Nested objects are created on first access, after the enclosing object's vals are set, so name
   * reads the string even though it is declared below.
   */
  case object SSH extends RemoteProtocol {
    val name = SSH_REMOTE
  }

  case object HTTP extends RemoteProtocol {
    val name = HTTP_REMOTE
  }

  private val SSH_REMOTE = "ssh"
  private val HTTP_REMOTE = "http"
}

object CommandFinishStatusCodes {
  sealed trait CommandFinishStatusCode {
    val name: String
  }

  case object CommandSuccess extends CommandFinishStatusCode {
    override val name = COMMAND_SUCCESS
  }

  case object CommandFailure extends CommandFinishStatusCode {
    override val name = COMMAND_FAILURE
  }

  private val COMMAND_SUCCESS = "Success"
  private val COMMAND_FAILURE = "Failure"
}
