/*
 * Runs a device's HTTP operations as an actor in three message steps. An OperationRequest asks the
 * credentials manager for the device's credentials and pipes them back to itself as
 * WithCredentials. That step builds one request per credential and hands the whole list to a child
 * PerHttpRequestActor. Each ExpandedResponse then either ends the operation with a reply to the
 * original sender or, on 401/403, starts a new child with the requests still left. The credentials
 * that got a successful answer are reported to the credentials manager.
 */
package daldatix.collector.actors.executors

import akka.actor.{ActorRef, Props, Status}
import akka.http.scaladsl.model.headers.{Authorization, BasicHttpCredentials, RawHeader}
import akka.http.scaladsl.model.{HttpEntity, HttpMethods, HttpRequest, HttpResponse, StatusCodes, Uri}
import akka.pattern.{ask, pipe}
import akka.stream.ActorMaterializer
import akka.util.Timeout
import com.daldatix.StringHelper
import com.daldatix.collector.clients.{ApiKey, HttpBasicAuthentication, HttpCredentials}
import com.daldatix.device.{ConnectionType, DeviceInfo}
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import com.daldatix.utils.actors.{ActorHelper, UnhandledMessageListener}
import daldatix.collector.actors.CommandProcessing.OperationRequest
import daldatix.collector.actors.credentials.messages.{CredentialsAdded, CredentialsList, CredentialsUpdated, CredentialsStoreResponse, GetHttpCredentials, UpdateSuccessfulCredentials}
import daldatix.collector.actors.messages.{OperationFailResponse, OperationSuccessResponse}
import daldatix.collector.clients.HttpConfiguration
import daldatix.collector.commands.GlobalVariablesNames._
import daldatix.collector.commands.remote.HttpOperation
import daldatix.collector.{AuthenticationFailure, ClientConnectionFailure, CredentialsNotFoundFailure, ExpandedResponse, PerHttpRequestActor}

import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

/**
 * Runs the HTTP operations of one device port: each request is tried with the device's HTTP
 * credentials in order (through [[PerHttpRequestActor]]) until the device accepts one; the
 * credentials that worked are stored, so they are tried first next time.
 */
class HttpExecutor(device: DeviceInfo,
                   credentialsManager: ActorRef,
                   conf: HttpConfiguration,
                   connectionType: ConnectionType.HttpConnectionType,
                   httpClient: ActorRef,
                   port: Int)(implicit val metricMeasurer: MetricMeasurer, materializer: ActorMaterializer)
  extends InstrumentedActor with UnhandledMessageListener {
  import HttpExecutor._

  /**
   * Runs the ask's map and recover callbacks and the pipeTo.
   */
  private implicit val ec = context.dispatcher
  /**
   * A timed-out ask is recovered to an empty list, so the operation ends with
   * CredentialsNotFoundFailure.
   */
  private implicit val askTimeout: Timeout = Timeout(5.seconds)

  /**
   * HttpsConnection gives "https"; every other HTTP connection type gives "http".
   */
  private val scheme = connectionType match {
    case ConnectionType.HttpsConnection => "https"
    case _ => "http"
  }

  override def receive: Receive = {
    case OperationRequest(operation: HttpOperation, commandName, vars, tags) =>
      // Captured now, because sender() no longer names the requester once the future completes.
      val replyTo = sender()
      (credentialsManager ? GetHttpCredentials(device.ipAddress)).mapTo[CredentialsStoreResponse].map {
        // Only HTTP credentials are kept; any other store reply, or a failed ask, gives an empty
        // list.
        case CredentialsList(credentials) => credentials.collect { case c: HttpCredentials => c }
        case _ => Nil
      }.recover { case _ => Nil }
        .map(WithCredentials(operation, commandName, vars, tags, replyTo, _)) pipeTo self

    // Arrives through pipeTo self, so the steps below run on the actor's thread.
    case WithCredentials(operation, commandName, vars, tags, replyTo, credentials) =>
      // A request that names a variable of other credentials (e.g. the API key) is not sent with
      // these ones.
      val built = credentials.map(c => Try(toRequest(operation, vars ++ tags, c)))
      // Each failed build drops only its own credential. Example: basic credentials and an API
      // key, with a header using `${credentials.api-key}`: the basic build fails, so one request
      // remains.
      built.collect { case Success(request) => request } match {
        case Nil =>
          // An empty credentials list builds nothing and no failure, so the reply is
          // CredentialsNotFoundFailure.
          val failure = built.collectFirst { case Failure(e) => ClientConnectionFailure(connectionType, e) }
          replyTo ! OperationFailResponse(commandName, failure.getOrElse(CredentialsNotFoundFailure(connectionType)), vars)
        case requests => next(replyTo, requests, commandName, vars)
      }

    case ExpandedResponse(response, commandName, vars, replyTo, rest, credentials) =>
      // The case order matters: 401 or 403 moves to the next credentials only while rest is
      // non-empty; on the last credentials it becomes an AuthenticationFailure.
      response match {
        case r: HttpResponse if r.status.isSuccess() =>
          // credentials is None when the request carried none, and then nothing is reported.
          credentials.foreach(c => credentialsManager ! UpdateSuccessfulCredentials(device.ipAddress, ConnectionType.HttpConnection, c))
          replyTo ! OperationSuccessResponse(commandName, body(r), vars)
        case r: HttpResponse if rest.nonEmpty && (r.status == StatusCodes.Unauthorized || r.status == StatusCodes.Forbidden) =>
          next(replyTo, rest, commandName, vars)
        case r: HttpResponse if r.status == StatusCodes.Unauthorized || r.status == StatusCodes.Forbidden =>
          replyTo ! OperationFailResponse(commandName, AuthenticationFailure(connectionType, new Exception(s"${device.ipAddress}:$port answered ${r.status}")), vars)
        case r: HttpResponse =>
          // Any other non-success status, such as 500 or 404, is reported as a connection failure
          // that names the address, port and status.
          replyTo ! OperationFailResponse(commandName, ClientConnectionFailure(connectionType, new Exception(s"${device.ipAddress}:$port answered ${r.status}")), vars)
        case Status.Failure(e) =>
          replyTo ! OperationFailResponse(commandName, ClientConnectionFailure(connectionType, e), vars)
      }

    // The credentials manager acknowledges the credentials that worked.
    case _: CredentialsAdded | _: CredentialsUpdated =>
  }

  // The client reads the whole body before it answers.
  private def body(response: HttpResponse): String = response.entity match {
    case HttpEntity.Strict(_, data) => data.utf8String
  }

  private def next(replyTo: ActorRef, requests: List[HttpRequestWithCredentials], commandName: String, vars: Map[String, String]): Unit =
    // Each call creates a new child. It gets self along with the requests to try, in order.
    context.actorOf(PerHttpRequestActor.props(replyTo, self, httpClient, requests, commandName, vars, metricMeasurer))

  /**
   * The request of the operation with these credentials: `${name}` in its path and headers is
   * replaced by a variable, a device tag or a credential (`credentials.username`,
   * `credentials.password`, `credentials.api-key`); basic authentication is also sent as such.
   */
  private def toRequest(operation: HttpOperation, vars: Map[String, String], credentials: HttpCredentials): HttpRequestWithCredentials = {
    // These names feed `${...}` substitution. For basic authentication they also become an
    // Authorization header below.
    val credentialsVars = credentials match {
      case HttpBasicAuthentication(username, password, _) =>
        Map(s"$CREDENTIALS_PREFIX.$USERNAME_TAG" -> username, s"$CREDENTIALS_PREFIX.$PASSWORD_TAG" -> password)
      case ApiKey(apiKey, _) => Map(s"$CREDENTIALS_PREFIX.$API_KEY_TAG" -> apiKey)
    }
    // Credential values replace a command variable or tag of the same name. Tags already replaced
    // same-named variables where vars ++ tags was built.
    val allVars = vars ++ credentialsVars
    // get throws when formatting fails; the Try in receive turns that into a skipped credential.
    val path = StringHelper.format(operation.request, allVars).get
    val headers = operation.headers.map { case (name, value) => RawHeader(name, StringHelper.format(value, allVars).get) }.toList
    val authorization = credentials match {
      case HttpBasicAuthentication(username, password, _) => List(Authorization(BasicHttpCredentials(username, password)))
      case _ => Nil
    }
    // The method is upper-cased, so "get" gives GET. An unknown method throws, which fails every
    // credential the same way.
    val request = HttpRequest(
      method = HttpMethods.getForKey(operation.method.toUpperCase).getOrElse(throw new IllegalArgumentException(s"Unknown HTTP method ${operation.method}")),
      uri = Uri(s"$scheme://${device.ipAddress}:$port$path"),
      headers = authorization ++ headers)
    // Carries only the credential variables, not the command's.
    HttpRequestWithCredentials(request, credentialsVars, Some(credentials))
  }
}

object HttpExecutor {
  def props(device: DeviceInfo,
            credentialsManager: ActorRef,
            conf: HttpConfiguration,
            connectionType: ConnectionType.HttpConnectionType,
            httpClient: ActorRef,
            port: Int)(implicit metricMeasurer: MetricMeasurer, materializer: ActorMaterializer): Props =
    Props(new HttpExecutor(device, credentialsManager, conf, connectionType, httpClient, port))

  /**
   * Joins the protocol and the device id into the child actor's name.
   */
  def name(protocol: String, deviceId: String): String = ActorHelper.validateName(s"http-executor-$protocol-$deviceId")

  /**
   * One request to send, with the variables its credentials add to the command's.
   */
  case class HttpRequestWithCredentials(request: HttpRequest, vars: Map[String, String], credentials: Option[HttpCredentials])

  /**
   * Sent only by this actor to itself.
   */
  private case class WithCredentials(operation: HttpOperation, commandName: String, vars: Map[String, String], tags: Map[String, String],
                                     replyTo: ActorRef, credentials: List[HttpCredentials])
}
