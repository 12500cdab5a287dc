package daldatix.collector.actors

import akka.actor.Props
import com.daldatix.StringHelper
import com.daldatix.collector.clients.SshCredentials
import com.daldatix.device.DeviceInfo
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import com.daldatix.ssh.utils.{SshKeyCredentials, UsernamePasswordCredentials}
import com.daldatix.utils.actors.UnhandledMessageListener
import daldatix.collector.GenericFailure
import daldatix.collector.actors.CommandProcessing.OperationRequest
import daldatix.collector.actors.messages.{OperationFailResponse, OperationSuccessResponse}
import daldatix.collector.clients.{CollectorSshClient, SshConfiguration}
import daldatix.collector.commands.GlobalVariablesNames
import daldatix.collector.commands.hardcoded.HardcodedSshCommandsFactory.SshInterrogationOperation
import daldatix.collector.commands.remote.SshOperation

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContextExecutor
import scala.util.{Failure, Success, Try}

/**
 * Manages remote ssh operations and their outcome. It also owns the [[CollectorSshClient]] instance that manages the remote connection.
 *
 * @param device the device information to retrieve data from.
 * @param credentials the credentials to use for connecting.
 * @param sshConfiguration ssh client configuration.
 */
class SshActor(device: DeviceInfo, credentials: List[SshCredentials], sshConfiguration: SshConfiguration)(implicit val metricMeasurer: MetricMeasurer)
  extends InstrumentedActor with UnhandledMessageListener {

  private implicit val ec: ExecutionContextExecutor = context.dispatcher
  private val client: CollectorSshClient = new CollectorSshClient(device, credentials, sshConfiguration)
  private var connected:Boolean = false

  override def preStart(): Unit = {
    super.preStart()

    setStateName("disconnected")
  }

  // The actor starts in the disconnected state
  override def receive = disconnected

  /* This stage is in charge of connecting. */
  private def disconnected: Receive = {
    // The operation might not be Ssh but it will avoid running any other operation if the initial connection fails
    case OperationRequest(SshInterrogationOperation, commandName, vars, _) =>
      log.info("SshActor connecting")

      // Connect (or attempt to), get the connection information, and use it to switch state
      client.connection() match {
        case Success(connection) =>
          log.info("SshActor connected")
          // Set only after a successful connection, so postStop disconnects only a client that
          // actually connected.
          connected = true
          changeState(connected(connection), "connected")
          // The reply carries true instead of command output; only the connection attempt is
          // reported.
          sender() ! OperationSuccessResponse(commandName, true, vars)
        case Failure(e) =>
          // The state stays disconnected, so the next interrogation request attempts to connect
          // again.
          sender() ! OperationFailResponse(commandName, CollectorSshClient.translateException(e), vars)
      }
  }

  /* This stage is in charge of performing remote operations */
  private def connected(connection: com.daldatix.ssh.SshConnectionManager): Receive = {
    // Already connected (the command runner reuses the clients for each of its sources).
    case OperationRequest(SshInterrogationOperation, commandName, vars, _) =>
      sender() ! OperationSuccessResponse(commandName, true, vars)
    // Once connected, only requests whose operation is an SshOperation are matched here.
    case OperationRequest(operation: SshOperation, commandName, vars, tags) =>
      val timer = findTimer("ssh-operation:" + commandName).time()
      //Merge variables, tags and credentials into one map
      val commandVariables = vars ++ tags ++ getCredentialsTags(connection)
      //Format the command to run and then run it
      val result: Try[String] = for {
        // If formatting fails, the command is never executed and the failure becomes the result.
        command <- StringHelper.format(operation.command, commandVariables)
        output <- client.execute(command)
      } yield output

      // Elapsed time covers formatting and execution, and is measured on failure too.
      val elapsed = timer.stop()

      val response = result match {
        case Success(output) => OperationSuccessResponse(commandName, output, vars, elapsed)
        // Option turns a null cause into None.
        case Failure(e) => OperationFailResponse(commandName, GenericFailure(e.getMessage, Option(e.getCause)), vars)
      }

      sender() ! response
  }

  /**
    * Returns a map of variables referring to the credentials used when invoking the command.
    * This will later allow use in the command string.
    *
    * @param connection the previously established ssh connection.
    * @return map containing credentials
    */
  private def getCredentialsTags(connection: com.daldatix.ssh.SshConnectionManager): Map[String, String] = {
    // Only the first credential of the connection's owner is exposed; an empty credential list
    // throws here.
    val credentials = connection.getOwner.getCredentials.asScala.head
    credentials match {
      case credentials: UsernamePasswordCredentials =>
        Map(
          GlobalVariablesNames.CREDENTIALS_PREFIX + "." + GlobalVariablesNames.USERNAME_TAG -> credentials.username,
          GlobalVariablesNames.CREDENTIALS_PREFIX + "." + GlobalVariablesNames.PASSWORD_TAG -> credentials.password
        )
      case credentials: SshKeyCredentials =>
        Map(
          GlobalVariablesNames.CREDENTIALS_PREFIX + "." + GlobalVariablesNames.USERNAME_TAG -> credentials.username,
          GlobalVariablesNames.CREDENTIALS_PREFIX + "." + GlobalVariablesNames.SSH_KEY_TAG -> credentials.key,
          GlobalVariablesNames.CREDENTIALS_PREFIX + "." + GlobalVariablesNames.PASSPHRASE_TAG -> credentials.passphrase
        )
    }
  }

  @throws[Exception](classOf[Exception])
  override def postStop(): Unit = {
    // Disconnect from the device
    if (connected) {
      client.disconnect()
    }

    // The parent's postStop runs only after the client has been disconnected.
    super.postStop()
  }
}

object SshActor {

  /**
   * Returns the props used for creating the actor.
   *
   * @param device the device information to retrieve data from.
   * @param credentials the credentials to use for connecting.
   * @param sshConfiguration ssh client configuration.
   * @param metricMeasurer an instance of a [[MetricMeasurer]].
   */
  def props(device: DeviceInfo,
            credentials: List[SshCredentials],
            sshConfiguration: SshConfiguration)
           (implicit metricMeasurer: MetricMeasurer) =
    // Connecting and executing block the actor's thread, so the actor runs on the blocking-io
    // dispatcher rather than the default one.
    Props(new SshActor(device, credentials, sshConfiguration)).withDispatcher("akka.blocking-io-dispatcher")

  /**
   * The name of the actor.
   */
  def name = "ssh-actor"

  case object ConnectionTimeout

}
