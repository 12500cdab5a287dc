/*
 * Builds the client actors for one device: it asks a credentials manager actor for SSH and HTTP
 * credentials and, for each protocol that has credentials, spawns a client actor under the given
 * parent. Each client's settings are assembled from server configuration, per-device parameters
 * and collection properties. Both credential requests are started before either is awaited, so
 * they run concurrently. The returned future yields a map from connection type to an optional
 * actor. SSH PTY settings are read once from a YAML resource and shared by every factory instance.
 */
package daldatix.collector.actors

import java.util.UUID

import akka.actor.{ActorRef, ActorRefFactory}
import akka.stream.ActorMaterializer
import akka.util.Timeout
import com.daldatix.boot.config.Configuration
import com.daldatix.collector.clients.SshCredentials
import com.daldatix.device.{ConnectionType, DeviceInfo}
import com.daldatix.server.utils.ssh.SshPtyConfigurationYamlProtocol._
import com.daldatix.server.utils.ssh._
import com.daldatix.instrument.measures.MetricMeasurer
import com.typesafe.scalalogging.StrictLogging
import daldatix.collector.CollectionProperties
import daldatix.collector.actors.credentials.messages.{CredentialsList, CredentialsNotFound, CredentialsStoreResponse, GetHttpCredentials, GetSshCredentials}
import daldatix.collector.clients._
import daldatix.collector.knowledge.KnowledgeReader
import net.jcazevedo.moultingyaml._
import org.joda.time.Duration

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

/**
  * a factory for collecting the relevant details regarding the device and to create a set of client actors.
  *
  * @param credentialsManager the actor to be used to retrieve credentials
  * @param collectionProperties the collection properties from the boot parameters
  * @param config the server configuration
  */
class ClientActorsFactory(credentialsManager: ActorRef, collectionProperties: CollectionProperties, config: Configuration)
                         (implicit materializer: ActorMaterializer, metricMeasurer: MetricMeasurer) extends StrictLogging {
  /**
   * Used implicitly by each ask below; if the credentials manager does not reply within 5 seconds,
   * the ask fails and so does the future returned by create.
   */
  implicit val timeOut: Timeout = new Timeout(5.seconds)

  def create(deviceInfo: DeviceInfo, parent: ActorRefFactory)(implicit ec: ExecutionContext): Future[ClientActors] = {
    import akka.pattern.ask

    def createSshActor(): Future[Option[ActorRef]] = {
      // mapTo fails the future if the reply is not a CredentialsStoreResponse, and the match has
      // no fallback, so any reply other than the two handled cases fails it with a MatchError.
      for(reply <- (credentialsManager ? GetSshCredentials(deviceInfo.ipAddress)).mapTo[CredentialsStoreResponse]) yield {
        reply match {
          // The list's element type is erased at runtime, so @unchecked accepts the list on the
          // assumption that it holds SshCredentials.
          case CredentialsList(credentials: List[SshCredentials] @unchecked) =>
            val sshActor = parent.actorOf(SshActor.props(deviceInfo, credentials, loadSshConfiguration(config, deviceInfo)), actorName(SshActor.name))
            Some(sshActor)
          case CredentialsNotFound =>
            logger.warn(s"no ssh credentials found for device ${deviceInfo.fullName}")
            None
        }
      }
    }

    def createHttpActor(protocol: String, httpConfiguration: HttpConfiguration): Future[Option[ActorRef]] = {
      for(reply <- (credentialsManager ? GetHttpCredentials(deviceInfo.ipAddress)).mapTo[CredentialsStoreResponse]) yield {
        reply match {
          // The list's contents are not passed on; a non-empty reply only decides whether the
          // actor is created, and the executor props factory receives the credentials manager
          // itself.
          case CredentialsList(httpCredentialses: List[_]) =>
            val httpExecutorPropsFactory = new HttpExecutorPropsFactoryImpl(credentialsManager, httpConfiguration)

            // Passed to HttpActor so that it can create its HTTP client under whatever factory it
            // supplies, named from the device id and the protocol.
            val httpClientBuilder = (parent: ActorRefFactory) => {
              parent.actorOf(
                props = CollectorHttpClient.props,
                name = CollectorHttpClient.name(deviceInfo.deviceId, protocol))
            }

            val httpActor = parent.actorOf(HttpActor.props(deviceInfo,
              httpConfiguration,
              protocol,
              httpExecutorPropsFactory,
              httpClientBuilder),
              actorName(HttpActor.name(protocol)))
            Some(httpActor)
          case CredentialsNotFound =>
            logger.info(s"no Http credentials found for device ${deviceInfo.fullName}")
            None
        }
      }
    }

    // Both futures are created here, before the for-comprehension, so the two asks run in
    // parallel; creating them inside the comprehension would make the HTTPS ask wait for the SSH
    // reply.
    val sshActorF = createSshActor()
    val httpsActorF = createHttpActor("https", loadHttpConfiguration(config, deviceInfo, "https", collectionProperties))

    for {
      sshOpt <- sshActorF
      httpsActorOpt <- httpsActorF
    } yield {
      // A protocol without credentials stays in the map as None, so both keys are always present.
      CollectorClientActors(Map(
        ConnectionType.SshConnection -> sshOpt,
        ConnectionType.HttpsConnection -> httpsActorOpt))
    }
  }

  /**
    * creating a unique actor name from the given base name
    */
  private def actorName(baseName: String): String = s"$baseName-${UUID.randomUUID()}"

  /**
   * Device parameters take precedence over configuration defaults; without an
   * SSH_CONNECTION_TIMEOUT parameter, the configured default is wrapped in a joda Duration and
   * converted back to milliseconds.
   */
  private def loadSshConfiguration(config: Configuration, device: DeviceInfo): SshConfiguration = {
    import SshConfig._

    SshConfiguration(
      defaultConnectionTimeout = config.getDuration(DEFAULT_SSH_CLIENT_CONNECTION_TIMEOUT).toMillis,
      connectionTimeout = device.parameters.getParameter(
          SSH_CONNECTION_TIMEOUT,
          new Duration(config.getDuration(DEFAULT_SSH_CONNECTION_TIMEOUT).toMillis)
        ).getMillis,
      port = device.parameters.getParameter(SSH_PORT, DEFAULT_SSH_PORT),
      concurrencyLevel = config.getInt("collector.clients.ssh.concurrency-level"),
      maxOpenRequests = config.getDuration("collector.clients.ssh.max-open-time"),
      gracePeriod = config.getDuration("collector.clients.ssh.grace-open-time"),
      retryCount = config.getLong("collector.clients.ssh.number-of-connect-retries"),
      retryPause = config.getDuration("collector.clients.ssh.sleep-between-connect-retries"),
      tryConnectTimeout = config.getDuration("collector.clients.tcp-connection.try-connect-timeout"),
      ptyConfigurations = ClientActorsFactory.sshPtyConfigurations)
  }

  private def loadHttpConfiguration(
                                     config: Configuration,
                                     device: DeviceInfo,
                                     protocol: String,
                                     collectionProperties: CollectionProperties): HttpConfiguration = {
    import HttpConfig._

    val concurrencyLevel = config.getInt("collector.clients.http.concurrency-level")
    val lowCreditThreshold = config.getInt("collector.clients.http.low-credit-threshold")
    val tcpTimeout: FiniteDuration = config.getDuration("collector.clients.tcp-connection.try-connect-timeout")
    // Port candidates are the union of the collection-property ports, the device's port parameter
    // (or the default) and the default; as a Set, duplicates collapse. For example, with https
    // ports [8443] and no device parameter, the result holds 8443 plus DEFAULT_HTTPS_PORT.
    val portsToTry = protocol.toLowerCase() match {
      case "http" => collectionProperties.httpPorts.toSet +
          device.parameters.getParameter(HTTP_PORT, DEFAULT_HTTP_PORT) +
          DEFAULT_HTTP_PORT
      case "https" => collectionProperties.httpsPorts.toSet +
          device.parameters.getParameter(HTTPS_PORT, DEFAULT_HTTPS_PORT) +
          DEFAULT_HTTPS_PORT
      // The protocol is matched case-insensitively; any other value throws synchronously, before a
      // future exists.
      case _ => throw new IllegalArgumentException("Illegal protocol: " + protocol)
    }

    HttpConfiguration(
      concurrencyLevel = concurrencyLevel,
      tcpTimeout = tcpTimeout,
      portsToTry = portsToTry.toSeq,
      lowCreditThreshold = lowCreditThreshold)
  }
}

object ClientActorsFactory extends StrictLogging {
  /**
   * Being lazy, this is read on first SSH actor creation and then reused for the JVM's lifetime;
   * read or parse failures are logged and replaced by an empty sequence, so SSH actors still get
   * built.
   */
  private lazy val sshPtyConfigurations: Seq[SshPtyConfiguration] = {
    val reader = new KnowledgeReader
    reader.readFile("parsers/config/ssh-pty.yaml")
      .map((rawYaml: String) => rawYaml.parseYaml.convertTo[Seq[SshPtyConfiguration]])
      .recover {
        case NonFatal(e) =>
          logger.warn("Failed to read SSH PTY configuration. Using default values.", e)
          Seq()
      }.get
  }
}
