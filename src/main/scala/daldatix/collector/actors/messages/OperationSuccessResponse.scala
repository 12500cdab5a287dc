/*
 * Success reply with a result of any type and an optional latency that defaults to None when not
 * given.
 */
package daldatix.collector.actors.messages

import scala.concurrent.duration.FiniteDuration

case class OperationSuccessResponse[T](commandName: String, result: T, variables: Map[String, String], latency: Option[FiniteDuration] = None) extends CommandExecutorResponse[T]
