/*
 * Probes a device for an HTTP service on one protocol and then routes later operations to an
 * executor bound to the port it found. An interrogation request starts TCP connects to the
 * configured ports one at a time. The first port that accepts gets a plain HTTP request, and the
 * requester gets a boolean success response. A non-failure status moves the actor into a state
 * that forwards other operation requests to a child executor, created on first use. The state,
 * including the remaining ports and the requester, lives in the closures passed to changeState
 * rather than in mutable fields.
 */
package daldatix.collector.actors

import java.net.InetSocketAddress
import java.util.UUID

import akka.actor.{ActorRef, ActorRefFactory, Props}
import akka.http.scaladsl.model.{HttpRequest, HttpResponse, Uri}
import akka.io.{IO, Tcp}
import akka.stream.ActorMaterializer
import com.daldatix.device.{ConnectionType, DeviceInfo}
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import com.daldatix.utils.actors.UnhandledMessageListener
import daldatix.collector.GenericFailure
import daldatix.collector.actors.CommandProcessing.OperationRequest
import daldatix.collector.actors.executors.HttpExecutor
import daldatix.collector.actors.messages.{OperationFailResponse, OperationSuccessResponse}
import daldatix.collector.clients.{HttpClientHandler, HttpConfiguration}
import daldatix.collector.commands.hardcoded.HardcodedHttpCommandsFactory.HttpInterrogationOperation

import scala.util.{Failure, Success, Try}

class HttpActor(device: DeviceInfo,
                httpConfiguration: HttpConfiguration,
                protocol: String,
                httpExecutorPropsFactory: HttpExecutorPropsFactory,
                clientBuilder: ActorRefFactory => ActorRef,
                ioActorRef: Option[ActorRef])(implicit val metricMeasurer: MetricMeasurer, materializer: ActorMaterializer) extends InstrumentedActor
    with UnhandledMessageListener with HttpClientHandler {

  import HttpActor.ProbeResult

  implicit val system = context.system
  implicit val ec = context.dispatcher

  val connectionType = com.daldatix.device.HttpConnectionType(protocol)

  /**
   * Connect commands go to the supplied actor when one is given, otherwise to the TCP manager of
   * this actor system.
   */
  private val ioActor = ioActorRef.getOrElse(IO(Tcp))

  /**
   * Built once from this actor's context and passed to every executor created in httpFound.
   */
  private[actors] val client = clientBuilder(context)

  override def receive: Receive = {
    // The backticks make this match only interrogations for this actor's own protocol. Any other
    // request is not handled in this state.
    case OperationRequest(HttpInterrogationOperation(`protocol`), commandName, vars, _) =>
      log.info(s"Received operation request from ${sender().path.name}")
      // Captured here because in tryingPorts sender() is the TCP actor, not the requester.
      val origSender = sender()
      // distinct drops repeats, so List(80, 80, 443) probes 80 and then 443. An empty list answers
      // false at once and stays in receive.
      httpConfiguration.portsToTry.distinct.toList match {
        case Nil => sender ! OperationSuccessResponse(commandName, false, vars)
        case port :: ports => {
          ioActor ! createConnectMessage(port)
          // The first port is already being tried, so only the rest are kept as state.
          changeState(tryingPorts(commandName, vars, origSender, ports), "tryingPorts")
        }
      }
  }

  def tryingPorts(commandName: String, vars: Map[String, String], sourceSender: ActorRef, ports: List[Int]): Receive = {
    // Each failed connect moves to the next port. When none remain, the reply is false and the
    // actor is ready for the next interrogation.
    case Tcp.CommandFailed(_: Tcp.Connect) =>
      ports match {
        case Nil =>
          changeState(receive, "receive")
          sourceSender ! OperationSuccessResponse(commandName, false, vars)
        case port :: ps =>
          changeState(tryingPorts(commandName, vars, sourceSender, ps), "tryingPorts")
          ioActor ! createConnectMessage(port)
      }

    // The probe connection, closed below.
    case _: Tcp.ConnectionClosed =>

    case Tcp.Connected(remote, _) =>
      // The port is taken from the remote address, so it is whichever port accepted the connect.
      val port = remote.getPort
      // Closes the probe connection (the sender is its connection actor).
      sender() ! Tcp.Close
      val uri = Uri(s"$protocol://${device.ipAddress}:${remote.getPort}")
      val request = HttpRequest(uri = uri)
      log.info(s"sending http request ${sourceSender.path.name}")
      // The outcome comes back to this actor as a ProbeResult, so the state changes on its thread.
      sendRequest(request, materializer) onComplete (result => self ! ProbeResult(port, request, result))

    // A failure status goes back to receive and answers false. Any other status remembers the
    // port and answers true. A failed future goes back to receive and answers
    // OperationFailResponse with empty variables.
    case ProbeResult(port, _, Success(response)) =>
      // isFailure is true for client and server errors. For example, a 404 answers false, while a
      // 200 or a redirect records the port.
      if (response.status.isFailure()) {
        changeState(receive, "receive")
        sourceSender ! OperationSuccessResponse(commandName, false, vars)
      } else {
        changeState(httpFound(port), "httpFound")
        sourceSender ! OperationSuccessResponse(commandName, true, vars)
      }
    case ProbeResult(_, request, Failure(t)) =>
      val message = s"Failed executing command: $commandName, request: ${request.uri}"
      log.error(message, t)
      changeState(receive, "receive")
      sourceSender ! OperationFailResponse(commandName, GenericFailure(message, Some(t)), Map.empty)
  }

  def httpFound(port: Int, httpExecutorOption: Option[ActorRef] = None): Receive = {
    case req:OperationRequest =>
      req.operation match {
        // Any interrogation, whatever its protocol, resets the actor.
        case HttpInterrogationOperation(_) =>
          // A running executor is stopped so a later probe can bind a new one, possibly on another
          // port.
          httpExecutorOption.foreach(context.stop(_))
          changeState(receive, "receive")
          // forward keeps the original requester as sender, so the replayed request answers the
          // right actor.
          self forward req // We will get the receive, restart the interrogation mechanism.

        case _ =>
          // The executor is created only on the first non-interrogation request. It is then
          // remembered by re-entering httpFound with it, so later requests reuse it.
          val httpExecutor = httpExecutorOption match {
            case Some(a) => a
            case _ =>
              val newHttpExecutor = context.actorOf(httpExecutorPropsFactory.create(device, connectionType, port, client),
                HttpExecutor.name(protocol, device.deviceId))
              changeState(httpFound(port, Some(newHttpExecutor)), "httpFound")
              newHttpExecutor
          }
          httpExecutor forward req
      }
  }

  /**
   * tcpTimeout bounds each connect attempt. A timeout arrives as Tcp.CommandFailed, which moves on
   * to the next port.
   */
  def createConnectMessage(port: Int) = Tcp.Connect(new InetSocketAddress(device.ipAddress, port), timeout = Some(httpConfiguration.tcpTimeout))

}

object HttpActor {
  def props(device: DeviceInfo, httpConfiguration: HttpConfiguration, protocol: String, httpExecutorPropsFactory : HttpExecutorPropsFactory, clientBuilder: ActorRefFactory => ActorRef, ioActorRef: Option[ActorRef] = None)(implicit metricMeasurer: MetricMeasurer, materializer: ActorMaterializer) =
    Props(new HttpActor(device, httpConfiguration, protocol, httpExecutorPropsFactory, clientBuilder, ioActorRef))

  /**
   * The random UUID keeps names unique when several actors share a protocol.
   */
  def name(protocol: String) = s"$protocol-actor-${UUID.randomUUID()}"

  /** The outcome of the probe request sent to a port that accepted the TCP connect. */
  case class ProbeResult(port: Int, request: HttpRequest, result: Try[HttpResponse])

  trait HttpOperationResponse
  case class HttpOperationFailedResponse(commandName: String, variables: Map[String, String], reason: String) extends HttpOperationResponse
  case class HttpOperationSuccessResponse(commandName: String, variables: Map[String, String]) extends HttpOperationResponse

}

/**
 * Separates how executor Props are built from HttpActor, which only supplies the device,
 * connection type, found port and client.
 */
trait HttpExecutorPropsFactory {
  def create(device: DeviceInfo, connectionType: ConnectionType.HttpConnectionType, port: Int, httpClient: ActorRef)(implicit metricMeasurer: MetricMeasurer, materializer: ActorMaterializer): Props
}

class HttpExecutorPropsFactoryImpl(credentialsManager: ActorRef, httpConfiguration: HttpConfiguration) extends HttpExecutorPropsFactory {
  /**
   * Adds the credentials manager and configuration held by this factory to the per-port arguments.
   */
  override def create(device: DeviceInfo, connectionType: ConnectionType.HttpConnectionType, port: Int,httpClient: ActorRef)(implicit metricMeasurer: MetricMeasurer, materializer: ActorMaterializer): Props =
    HttpExecutor.props(device, credentialsManager, httpConfiguration, connectionType, httpClient, port)
}
