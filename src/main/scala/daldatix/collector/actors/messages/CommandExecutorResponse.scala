/*
 * Defines the shared shape of command-executor replies: command name, typed result and string
 * variables.
 */
package daldatix.collector.actors.messages

trait CommandExecutorResponse[A] {

  val commandName: String

  val result: A

  val variables: Map[String, String]

}
