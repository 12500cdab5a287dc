package com.daldatix.collector

import com.daldatix.collector.InterrogationReportCard.Result
import com.daldatix.device.{ConnectionType, DeviceInfo}

/**
 * The outcome of interrogating a device: one result per interrogation command.
 */
case class InterrogationReportCard(deviceInfo: DeviceInfo, result: Set[Result])

object InterrogationReportCard {

  sealed trait Result {
    def commandName: String
  }

  /**
   * @param tags the tags the command found on the device.
   */
  case class InterrogationReportCardSuccess(commandName: String, tags: Map[String, String]) extends Result

  case class InterrogationReportCardFailure(commandName: String, failure: FailureMessage) extends Result

  sealed trait FailureMessage {
    def message: String
  }

  case class GenericFailureMessage(message: String) extends FailureMessage

  /**
   * A failure of the client of a connection type, e.g. an SSH authentication failure.
   */
  case class ClientFailureMessage(message: String, connectionType: ConnectionType, failureType: FailureType) extends FailureMessage

  sealed trait FailureType {
    def name: String
  }

  case object CredentialsNotFoundFailureType extends FailureType {
    override val name = "credentials_not_found"
  }

  case object ClientConnectionFailureType extends FailureType {
    override val name = "connection"
  }

  case object TimeoutFailureType extends FailureType {
    override val name = "timeout"
  }

  case object AuthenticationFailureType extends FailureType {
    override val name = "authentication"
  }
}
