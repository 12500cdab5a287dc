package daldatix.collector.clients

import java.net.InetAddress
import java.util

import com.daldatix.collector.clients.{SshCredentials, SshKeyCredentials, SshUsernamePasswordCredentials}
import com.daldatix.device.{ConnectionType, DeviceInfo}
import com.daldatix.ssh.SshConnectionManager.SshAction
import com.daldatix.ssh.{CommandExecutionTimeoutException, DefaultExecutionMethod, FileTransferProtocol, SshAuthenticationFailureException, SshConnectionManager, SshConnectionTimeoutException, SshInternalErrorException, SshNoCredentialsException}
import com.daldatix.ssh.utils.{Credentials, UsernamePasswordCredentials}
import com.typesafe.scalalogging.StrictLogging
import daldatix.collector._

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

/**
 * The SSH connection of one device: a pool of sessions ([[SshConnectionManager]]) logged in with
 * the first of the credentials that works, tried in the given order.
 *
 * @param device      the device to connect to
 * @param credentials the credentials to try, in order
 * @param conf        the client settings
 */
class CollectorSshClient(device: DeviceInfo, credentials: List[SshCredentials], conf: SshConfiguration) extends StrictLogging {

  private var manager: Option[SshConnectionManager] = None

  /**
   * Connects (once) and answers the connection, whose owner lists the credentials that worked.
   */
  def connection(): Try[SshConnectionManager] = manager match {
    case Some(connected) => Success(connected)
    case None =>
      val result = connectWithFirstWorking(credentials, Failure(new SshNoCredentialsException()))
      result.foreach(connected => manager = Some(connected))
      result
  }

  private def connectWithFirstWorking(remaining: List[SshCredentials], lastFailure: Try[SshConnectionManager]): Try[SshConnectionManager] = remaining match {
    case Nil => lastFailure
    case creds :: rest =>
      val candidate = new SshConnectionManager(owner(creds), conf.concurrencyLevel, conf.maxOpenRequests.toMillis,
        conf.gracePeriod.toMillis, conf.retryCount, conf.retryPause.toMillis, null, new DefaultExecutionMethod, conf.ptyConfigurations.asJava)
      Try(candidate.returnClient(candidate.getClient(SshAction.CHECK_CONNECTION))) match {
        case Success(_) =>
          logger.info(s"Connected over SSH to ${device.fullName} as ${creds.username}")
          Success(candidate)
        case Failure(e) =>
          logger.info(s"SSH connection to ${device.fullName} as ${creds.username} failed: ${e.getMessage}")
          candidate.cleanup()
          connectWithFirstWorking(rest, Failure(e))
      }
  }

  private def owner(creds: SshCredentials): com.daldatix.ssh.SshConfig = new com.daldatix.ssh.SshConfig {
    override def getServerIp: InetAddress = InetAddress.getByName(device.ipAddress)
    override def getBaseSshPort: Integer = conf.port
    override def getConnectionTimeout: Long = conf.connectionTimeout
    // Empty: the first host key seen at the device's address is accepted, and later only that one.
    override def getAllowedHostKeys: util.List[String] = new util.ArrayList[String]()
    override def getCredentials: util.List[Credentials] = util.Arrays.asList(creds match {
      case SshUsernamePasswordCredentials(username, password, _) => UsernamePasswordCredentials(username, password)
      case SshKeyCredentials(username, key, passphrase, _) => com.daldatix.ssh.utils.SshKeyCredentials(username, key, passphrase)
    })
    override def getFileTransferProtocol: FileTransferProtocol = FileTransferProtocol.SFTP
  }

  /**
   * Runs the command in a session of the pool and answers its output.
   */
  def execute(cmd: String): Try[String] = connection().flatMap { connected =>
    Try(connected.getClient(SshAction.EXECUTE_COMMAND)).flatMap {
      case null => Failure(new SshInternalErrorException(s"All ${conf.concurrencyLevel} SSH sessions to ${device.fullName} are busy"))
      case client =>
        try Try(client.doCommand(cmd, conf.defaultConnectionTimeout).getCommandResponse)
        finally connected.returnClient(client)
    }
  }

  def disconnect(): Unit = {
    manager.foreach(_.cleanup())
    manager = None
  }
}

object CollectorSshClient {
  /**
   * The collector failure that an SSH client error stands for.
   */
  def translateException(e: Throwable): CollectorFailure = {
    val causes = Iterator.iterate(e)(_.getCause).takeWhile(_ != null).toList
    causes.collectFirst {
      case failure: CollectorFailure => failure
      case _: SshNoCredentialsException => CredentialsNotFoundFailure(ConnectionType.SshConnection)
      case auth: SshAuthenticationFailureException => AuthenticationFailure(ConnectionType.SshConnection, auth)
      case timeout: SshConnectionTimeoutException => TimeoutFailure(ConnectionType.SshConnection, timeout)
      case timeout: CommandExecutionTimeoutException => TimeoutFailure(ConnectionType.SshConnection, timeout)
    }.getOrElse(ClientConnectionFailure(ConnectionType.SshConnection, e))
  }
}
