package daldatix.collector.clients

import akka.actor.{Actor, ActorLogging, Props}
import akka.http.scaladsl.model.HttpRequest
import akka.pattern.pipe
import akka.stream.ActorMaterializer
import com.daldatix.utils.actors.ActorHelper

/**
 * Answers each [[HttpRequest]] with the device's [[akka.http.scaladsl.model.HttpResponse]] (body
 * read), or with a [[akka.actor.Status.Failure]] when the request could not be sent.
 */
class CollectorHttpClient extends Actor with ActorLogging with HttpClientHandler {
  private implicit val system = context.system
  private val materializer = ActorMaterializer()(context)

  import context.dispatcher

  override def receive: Receive = {
    case request: HttpRequest =>
      log.debug(s"Sending ${request.method.value} ${request.uri}")
      sendRequest(request, materializer) pipeTo sender()
  }
}

object CollectorHttpClient {
  val props: Props = Props(new CollectorHttpClient)

  def name(deviceId: String, protocol: String): String = ActorHelper.validateName(s"http-client-$protocol-$deviceId")
}
