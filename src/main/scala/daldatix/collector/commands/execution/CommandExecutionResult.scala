/*
 * Models a command's outcome as a sealed result with a size, carrying either a set of metrics or
 * string tags, and pairs each result with its CollectorCommand.
 */
package daldatix.collector.commands.execution

import com.daldatix.metrics.Metric
import daldatix.collector.commands.CollectorCommand

sealed trait CommandExecutionResult {
  def size: Long
}

/**
 * Both result types default size to -1 when the caller gives none.
 */
case class MonitoringCommandExecutionResult(metrics: Set[Metric], override val size: Long = -1) extends CommandExecutionResult

case class InterrogationCommandExecutionResult(tags: Map[String, String], override val size: Long = -1) extends CommandExecutionResult

case class CollectionCommandResult(command: CollectorCommand, commandResult: CommandExecutionResult)
