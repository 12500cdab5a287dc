/*
 * Failure reply that carries a CollectorFailure as its result, alongside the command name and
 * variables.
 */
package daldatix.collector.actors.messages

import daldatix.collector.CollectorFailure

case class OperationFailResponse(commandName: String, result: CollectorFailure, variables: Map[String, String]) extends CommandExecutorResponse[CollectorFailure]
