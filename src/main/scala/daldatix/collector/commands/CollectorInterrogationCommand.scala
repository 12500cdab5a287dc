/*
 * Immutable case classes describe an interrogation command as metadata plus an ordered sequence of
 * steps, and each step pairs a remote operation with a parser typed by its result.
 */
package daldatix.collector.commands

import daldatix.collector.commands.CollectorCommandType.CollectorCommandType
import daldatix.collector.commands.parsing.InterrogationParser
import daldatix.collector.commands.remote.RemoteOperation

/**
 * Steps are held as CollectorInterrogationCommandStep[_], so one command can mix steps whose
 * parsers yield different result types.
 */
case class CollectorInterrogationCommand(
                                          meta: CollectorInterrogationCommandMetadata,
                                          steps: Seq[CollectorInterrogationCommandStep[_]]) extends CollectorCommand

case class CollectorInterrogationCommandMetadata(
                                                  name: String,
                                                  description: String,
                                                  tagRequirements: TagsRequirement
                                                  ) extends CollectorCommandMetadata {
  /**
   * Fixed to Interrogation for every instance, whatever the name or tags.
   */
  override def commandType: CollectorCommandType = CollectorCommandType.Interrogation
}

/**
 * The type parameter A ties the step's CollectorCommandStep[A] type to the parser's result type.
 */
case class CollectorInterrogationCommandStep[A](
                                                 remote: RemoteOperation,
                                                 parser: InterrogationParser[A])
  extends CollectorCommandStep[A]
