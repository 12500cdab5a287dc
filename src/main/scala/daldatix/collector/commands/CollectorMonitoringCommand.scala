/*
 * Describes a monitoring command as metadata plus a sequence of steps, each step pairing a remote
 * operation with a parser whose result type is the step's type parameter.
 */
package daldatix.collector.commands

import daldatix.collector.commands.parsing.MonitoringParser
import daldatix.collector.commands.remote.RemoteOperation

import scala.concurrent.duration._

/**
 * The wildcard type parameter lets one command hold steps whose parsers yield different result
 * types.
 */
case class CollectorMonitoringCommand(meta: CollectorMonitoringCommandMetadata, steps: Seq[CollectorMonitoringCommandStep[_]]) extends CollectorCommand

case class CollectorMonitoringCommandMetadata(
  name: String,
  description: String,
  tagRequirements: TagsRequirement,
  interval: Option[FiniteDuration],
  resourceCommand: Boolean
) extends CollectorCommandMetadata {
  /**
   * Fixed to Monitoring whatever the field values are.
   */
  override def commandType: CollectorCommandType.CollectorCommandType = CollectorCommandType.Monitoring
}

case class CollectorMonitoringCommandStep[A](remote: RemoteOperation, parser: MonitoringParser[A]) extends CollectorCommandStep[A]
