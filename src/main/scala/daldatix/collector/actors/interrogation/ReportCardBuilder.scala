/*
 * Builds an InterrogationReportCard for one device from the outcomes of its collection commands.
 * Failures are unwrapped from CommandFailure and sorted by cause into client messages, which carry
 * the connection type and a failure-type marker, or into generic messages. Successes keep the
 * command name and the tags found, and both groups are merged into one set.
 */
package daldatix.collector.actors.interrogation

import com.daldatix.collector.InterrogationReportCard
import com.daldatix.collector.InterrogationReportCard._
import com.daldatix.device.DeviceInfo
import daldatix.collector._
import daldatix.collector.actors.messages.{ CollectionCommandFailure, CollectionCommandSuccess }
import daldatix.collector.commands.execution.InterrogationCommandExecutionResult

object ReportCardBuilder {
  def build(device: DeviceInfo, successes: List[CollectionCommandSuccess], failures: List[CollectionCommandFailure]): InterrogationReportCard = {
    // Each failure is expected to be a CommandFailure; its command name labels the card entry.
    val reportCardFailures = failures.map(_.failure).map {
      case CommandFailure(commandName, mainCause) => mainCause match {
        // Here the message is taken from mainCause itself, since no inner cause is passed.
        case CredentialsNotFoundFailure(connectionType) => InterrogationReportCardFailure(commandName, ClientFailureMessage(mainCause.getMessage, connectionType, CredentialsNotFoundFailureType))
          // This case and the next two use the wrapped cause's message rather than the wrapper's.
          case ClientConnectionFailure(connectionType, cause) => InterrogationReportCardFailure(commandName, ClientFailureMessage(cause.getMessage, connectionType, ClientConnectionFailureType))
          case TimeoutFailure(connectionType, cause) => InterrogationReportCardFailure(commandName, ClientFailureMessage(cause.getMessage, connectionType, TimeoutFailureType))
          case AuthenticationFailure(connectionType, cause) => InterrogationReportCardFailure(commandName, ClientFailureMessage(cause.getMessage, connectionType, AuthenticationFailureType))
        // Any other cause keeps only its message, with no connection type.
        case _ => InterrogationReportCardFailure(commandName, GenericFailureMessage(mainCause.getMessage))
      }
    }.toSet
    // Each success's result must be an InterrogationCommandExecutionResult; the name comes from
    // command.meta.
    val reportCardSuccesses = successes.map {
      case CollectionCommandSuccess(_, command, interrogationResult: InterrogationCommandExecutionResult) => InterrogationReportCardSuccess(command.meta.name, interrogationResult.tags)
    }.toSet
    // Set union collapses identical entries, so two equal failures for the same command appear
    // once.
    InterrogationReportCard(device, reportCardSuccesses ++ reportCardFailures)
  }
}
