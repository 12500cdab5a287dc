package daldatix.collector.api

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.stream.ActorMaterializer
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.Await
import scala.concurrent.duration.FiniteDuration

/**
 * The collector's own HTTP server, on the interface `collector.http-server.interface` of the actor
 * system's configuration.
 *
 * @param name        a name for the log.
 * @param port        the port to listen on.
 * @param bindTimeout how long binding the port may take.
 */
class CollectorHttpServer(name: String, port: Int, bindTimeout: FiniteDuration, handler: CollectorRequestHandler)
                         (implicit system: ActorSystem, materializer: ActorMaterializer) extends StrictLogging {

  /**
   * Binds the port and returns; fails when the port can't be bound within the bind timeout.
   */
  def start(): Http.ServerBinding = {
    val interface = system.settings.config.getString(CollectorHttpServer.INTERFACE)
    val binding = Await.result(Http().bindAndHandle(handler.route, interface, port), bindTimeout)
    logger.info(s"$name listening on ${binding.localAddress}")
    binding
  }
}

object CollectorHttpServer {
  val INTERFACE = "collector.http-server.interface"
}
