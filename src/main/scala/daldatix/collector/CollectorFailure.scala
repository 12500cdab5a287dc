/*
 * Defines the closed family of exceptions the collector raises: each one is a CollectorFailure
 * holding a MessageInformation, whose toString becomes the Java exception message, plus an
 * optional underlying Throwable. The case classes build that MessageInformation from their own
 * fields, mostly copying the cause's getMessage into its third argument. ClientFailure adds a
 * ConnectionType to tell transport-level failures apart. Both bases are sealed, so any new failure
 * kind must be declared here.
 */
package daldatix.collector

import com.daldatix.collector.MessageInformation
import com.daldatix.device.{ConnectionType, DeviceInfo}
import daldatix.collector.commands.CollectorCommand

/**
 * cause.orNull turns None into a null Exception cause, so getCause returns null for failures built
 * without one.
 */
sealed abstract class CollectorFailure(val information: MessageInformation, cause: Option[Throwable] = None) extends Exception(information.toString, cause.orNull)

/**
 * The message parameter only feeds the parent, while connectionType is exposed as a val that
 * subclasses override with their own constructor field.
 */
sealed abstract class ClientFailure(val connectionType: ConnectionType, message: MessageInformation, cause: Option[Throwable] = None) extends CollectorFailure(message, cause)

/**
 * With cause None the third MessageInformation argument is None; with Some(e) it is
 * Some(e.getMessage), which is Some(null) if e has no message.
 */
case class GenericFailure(message: String, cause: Option[Throwable] = None) extends CollectorFailure(MessageInformation("Execution Error", message, cause.map(_.getMessage)), cause)

/** *
 * Parser failed
 * @param command Command string
 * @param parserInput Input object
 * @param cause Cause
 */
case class ParsingFailure(command: String, parserInput: Any, cause: CollectorFailure) extends CollectorFailure(
  MessageInformation("Parse Error", s"Command $command parser failed with input:\n$parserInput",
    Some(cause.getMessage)), Some(cause))

case class BadOperationFailure(cause: Throwable) extends CollectorFailure(MessageInformation("Operation Error", "An error occurred during operation.", Some(cause.getMessage)), Some(cause))

/**
 * Only command.meta.name is read, and the third argument stays None even when a cause is supplied.
 */
case class CommandTimeout(command: CollectorCommand, cause: Option[Throwable] = None) extends CollectorFailure(MessageInformation(
  "Command Timeout", s"A Timeout occurred on command ${command.meta.name}", None), cause)

/**
 * The wrapped failure's getMessage, its own MessageInformation text, becomes this detail, so
 * nested CommandFailures embed each inner message in turn.
 */
case class CommandFailure(commandName: String, cause: CollectorFailure) extends CollectorFailure(MessageInformation("Command execution error", s"Command '$commandName' failed to execute",
  Some(cause.getMessage), None), Some(cause))

case class CredentialsNotFoundFailure(override val connectionType: ConnectionType) extends ClientFailure(connectionType, MessageInformation("Authentication error", "An error occurred during authentication",
  Some("Failed to find working " + connectionType.name.toUpperCase + " credentials"), None))

/**
 * Communication failed.
 *
 * @param cause Cause
 */
case class ClientConnectionFailure(override val connectionType: ConnectionType, cause: Throwable) extends ClientFailure(connectionType, MessageInformation("Connection error",
  s"${connectionType.name} Failed to communicate", Some(cause.getMessage), None), Some(cause))

/**
 * Client Timeout
 *
 * @param cause Cause
 */
case class TimeoutFailure(override val connectionType: ConnectionType, cause: Throwable) extends ClientFailure(connectionType, MessageInformation("Operation timeout", "Operation execution timeout.", Some(cause.getMessage)), Some(cause))

/**
 * Authentication failure.
 *
 * @param cause Cause
 */
case class AuthenticationFailure(override val connectionType: ConnectionType, cause: Throwable) extends ClientFailure(connectionType, MessageInformation("Authentication error",
  "An error occurred during authentication", Some(cause.getMessage)), Some(cause))

/**
 * No tags found for device.
 */
case class DeviceInterrogationFailure(device: DeviceInfo, cause: Option[Throwable] = None) extends CollectorFailure(MessageInformation("Interrogation error",
  s"Failed to interrogate device '${device.fullName}'", Some(cause.map(x => x.getMessage).getOrElse("Can't find any tags for device."))), cause)
