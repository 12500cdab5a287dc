package daldatix.collector.recording

import daldatix.collector.actors.CommandProcessing.CollectorCommandStepWithVariables
import daldatix.collector.commands.remote.{HttpOperation, SshOperation}
import daldatix.collector.commands.{CollectorCommandType, GlobalVariablesNames}
import com.daldatix.StringHelper._
import com.typesafe.scalalogging.StrictLogging
import spray.json._
import CommandOutputJsonProtocol._
import daldatix.collector.recording.CommandFinishStatusCodes.CommandFinishStatusCode

import scala.collection.mutable.ArrayBuffer
import scala.concurrent.duration.FiniteDuration
import scala.util.control.NonFatal
import scala.util.{Failure, Success}

class CommandRecordContext(recordCallback: (String, String) => Unit,
                           val commandName: String,
                           val commandType: CollectorCommandType.CollectorCommandType,
                           val deviceIp: String,
                           val startTime: Long = System.nanoTime()) extends StrictLogging {

  // This variable will hold a list of all the steps executed (up until now) and their output
  val stepsOutput: ArrayBuffer[CommandStepOutput] = ArrayBuffer.empty[CommandStepOutput]

  def appendStepResult(stepWithVars: CollectorCommandStepWithVariables[_], deviceTags: Map[String, String], result: String, latency: Option[FiniteDuration]) = {
    // Steps that are neither SSH nor HTTP add no entry.
    extractRemote(stepWithVars).foreach {
      case (protocol, command) =>
        {
          // Device tags win over step variables on a shared key; the API key is dropped before
          // formatting, so it never reaches the recorded command.
          val arguments = withoutConfidentialVariables(stepWithVars.variables ++ deviceTags)
          // A non-fatal format error falls back to the unformatted command, so the step output is
          // still recorded.
          val formattedCommand = format(command, arguments).recover {
            case NonFatal(e) =>
              logger.debug(s"Failed to format step / remote operation ${stepWithVars.copy(variables = withoutConfidentialVariables(stepWithVars.variables))}", e)

              // If we have a format error, we still want to provide the output but
              // when we detect a format error we will just return a non-formatted command.
              command
          }
          formattedCommand match {
            // Size is the result's character count, not its byte count.
            case Success(formatted) => stepsOutput += CommandStepOutput(protocol, formatted, result, result.length, System.nanoTime(), latency)
            case Failure(error) => logger.error(s"Failed to record step / remote operation ${stepWithVars.copy(variables = withoutConfidentialVariables(stepWithVars.variables))}", error)
          }
        }
    }
  }

  /**
   * Sends all steps as one JSON document, then clears them; startTime is not reset.
   */
  def finishRecordData(status: CommandFinishStatusCode) = {
    // Start and end come from System.nanoTime, so only their difference is meaningful, not a
    // wall-clock time.
    val output = CommandRemoteOutput(commandName, commandType.toString, deviceIp, stepsOutput.toSeq, startTime, System.nanoTime(), status)
    recordCallback(deviceIp, output.toJson.toString())
    disposeRecordData()
  }

  def disposeRecordData() = {
    stepsOutput.clear()
  }

  private def extractRemote(stepWithVars: CollectorCommandStepWithVariables[_]): Option[(RemoteProtocols.RemoteProtocol, String)] = {
    stepWithVars.step.remote match {
      case SshOperation(value, _, _, _) => Some(RemoteProtocols.SSH -> value)
      case HttpOperation(value, _, _, _) => Some(RemoteProtocols.HTTP -> value)
      case _ => None // Not supposed to occur
    }
  }

  // Method to filter out all confidential variables from the list of variables before they are logged to file.
  private def withoutConfidentialVariables(variables: Map[String, String]) = {
    // Removing an absent key leaves the map unchanged.
    variables.-(GlobalVariablesNames.API_KEY_TAG)

    // If additional confidential variables that should not be logged are added, their names
    // should be added here as well.
  }
}
