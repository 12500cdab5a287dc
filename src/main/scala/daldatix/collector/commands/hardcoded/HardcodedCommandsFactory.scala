package daldatix.collector.commands.hardcoded

import daldatix.collector.commands._
import daldatix.collector.commands.parsing.{InterrogationParser, InterrogationParserResult}
import daldatix.collector.commands.remote.{HttpOperation, RemoteOperation, SshOperation}

import scala.util.{Success, Try}

/**
 * The commands built into the collector: they find which connections a device answers on. A
 * knowledge-base command may not use their names.
 */
object HardcodedCommandsFactory {
  def createAll(): Set[CollectorCommand] = Set(
    HardcodedSshCommandsFactory.createInterrogation(),
    HardcodedHttpCommandsFactory.createInterrogation("https"))

  /**
   * An interrogation command of one step whose operation answers whether the connection works; the
   * answer true sets the tag `tag -> "true"`.
   */
  private[hardcoded] def connectivityInterrogation(name: String, description: String, remote: RemoteOperation, tag: String): CollectorCommand =
    CollectorInterrogationCommand(
      CollectorInterrogationCommandMetadata(name, description, EmptyRequirement),
      Seq(CollectorInterrogationCommandStep(remote, new ConnectivityParser(tag))))

  /**
   * Reads the connectivity answer (a Boolean) of a connection's client actor.
   */
  private class ConnectivityParser(tag: String) extends InterrogationParser[Boolean] {
    override def parse(data: Boolean, time: Long, dynamicVariables: Map[String, String]): Try[InterrogationParserResult] =
      Success(InterrogationParserResult(if (data) Map(tag -> "true") else Map(), Map()))

    override def parsedVariablesKeys: Set[String] = Set()
  }
}

object HardcodedSshCommandsFactory {
  /**
   * Connects the SSH client actor; it answers true once connected.
   */
  case object SshInterrogationOperation extends RemoteOperation {
    override def requiredTags: Map[String, String] = Map()
  }

  def createInterrogation(): CollectorCommand = HardcodedCommandsFactory.connectivityInterrogation(
    "ssh-interrogation", "Connects over SSH", SshInterrogationOperation, SshOperation.RequiredTags.keys.head)
}

object HardcodedHttpCommandsFactory {
  /**
   * Looks for a port where the device answers HTTP requests over the protocol; the client actor
   * of that protocol answers true or false.
   */
  case class HttpInterrogationOperation(protocol: String) extends RemoteOperation {
    override def requiredTags: Map[String, String] = Map()
  }

  def createInterrogation(protocol: String): CollectorCommand = HardcodedCommandsFactory.connectivityInterrogation(
    s"$protocol-interrogation", s"Looks for a port answering ${protocol.toUpperCase}", HttpInterrogationOperation(protocol), protocol)
}
