/*
 * Defines the sealed message types for device collection actors: job requests, per-command
 * outcomes and interrogation outcomes. Because every trait is sealed, all subtypes live here and
 * matches on them can be checked for exhaustiveness.
 */
package daldatix.collector.actors.messages

import com.daldatix.collector.InterrogationReportCard
import com.daldatix.device.DeviceInfo
import daldatix.collector.commands.CollectorCommand
import daldatix.collector.commands.execution.CommandExecutionResult
import daldatix.collector.{CommandFailure, DeviceInterrogationFailure}

// For messages that are meant for device collection actors
sealed trait CollectionCommandMessage {
  /**
   * Each case class below except the interrogation results fills this from its first constructor
   * parameter.
   */
  val device: DeviceInfo
}

// A message indicating we're done running a command
sealed trait CollectionCommandResultMessage extends CollectionCommandMessage {
  val command: CollectorCommand
}

sealed trait InterrogationJobMessage extends CollectionCommandMessage
/**
 * Interrogation results do not extend CollectionCommandMessage, so they carry no device field,
 * only a report card.
 */
sealed trait InterrogationResultMessage
sealed trait MonitoringJobMessage extends CollectionCommandMessage

case class CollectionCommandSuccess(device: DeviceInfo, command: CollectorCommand, commandResult: CommandExecutionResult) extends CollectionCommandResultMessage
case class CollectionCommandFailure(device: DeviceInfo, command: CollectorCommand, failure: CommandFailure) extends CollectionCommandResultMessage

case class RunMonitoringJobs(device: DeviceInfo) extends MonitoringJobMessage
/**
 * Only this first request carries specialTags; the retry message carries just the device.
 */
case class InterrogateDevice(device: DeviceInfo, specialTags: Map[String, String]) extends InterrogationJobMessage
case class RetryInterrogateDevice(device: DeviceInfo) extends InterrogationJobMessage
case class InterrogationSuccess(reportCard: InterrogationReportCard) extends InterrogationResultMessage
case class InterrogationFailure(reportCard: InterrogationReportCard, failure: DeviceInterrogationFailure) extends InterrogationResultMessage
