package daldatix.collector.clients

import akka.actor.{ActorRef, ActorRefFactory, ActorSystem}
import com.daldatix.device.{ConnectionType, HttpConnectionType}
import daldatix.collector.commands.hardcoded.HardcodedHttpCommandsFactory.HttpInterrogationOperation
import daldatix.collector.commands.hardcoded.HardcodedSshCommandsFactory.SshInterrogationOperation
import daldatix.collector.commands.remote.{HttpOperation, RemoteOperation, SshOperation}

/**
 * The client actors of one device, one per connection type, which run the remote operations of
 * the device's commands.
 */
trait ClientActors {
  /**
   * The actor that runs this kind of operation, if the device has one.
   */
  def clientActor(remote: RemoteOperation)(implicit system: ActorSystem): Option[ActorRef]

  def stopAll()(implicit actorRefFactory: ActorRefFactory): Unit

  def getClients(): List[ActorRef]

  def isEmpty: Boolean
}

/**
 * @param clients a client actor per connection type; None where the device has none (e.g. no
 *                credentials for it)
 */
case class CollectorClientActors(clients: Map[ConnectionType, Option[ActorRef]]) extends ClientActors {

  override def clientActor(remote: RemoteOperation)(implicit system: ActorSystem): Option[ActorRef] = remote match {
    case SshInterrogationOperation | _: SshOperation => client(ConnectionType.SshConnection)
    case HttpInterrogationOperation(protocol) => client(HttpConnectionType(protocol))
    // An HTTP operation names no protocol: HTTPS is preferred.
    case _: HttpOperation => client(ConnectionType.HttpsConnection).orElse(client(ConnectionType.HttpConnection))
    case _ => None
  }

  private def client(connectionType: ConnectionType): Option[ActorRef] = clients.get(connectionType).flatten

  override def stopAll()(implicit actorRefFactory: ActorRefFactory): Unit = getClients().foreach(actorRefFactory.stop)

  override def getClients(): List[ActorRef] = clients.values.flatten.toList

  override def isEmpty: Boolean = getClients().isEmpty
}

object CollectorClientActors {
  def empty(): CollectorClientActors = CollectorClientActors(Map.empty[ConnectionType, Option[ActorRef]])
}
