package daldatix.collector.api

import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.headers.HttpCredentials
import akka.stream.ActorMaterializer
import com.daldatix.boot.config.TypesafeConfiguration
import com.typesafe.config.ConfigFactory
import daldatix.collector.api.server.ServerRestApi
import spray.json._
import standin.StandInServer

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * The stand-in server on a free loopback port, with what it wrote out, and clients of it.
 */
class StandIn(implicit val system: ActorSystem) {
  val lines = new LinkedBlockingQueue[JsObject]()
  val server = new StandInServer(line => lines.add(line.parseJson.asJsObject))
  private var binding = Await.result(server.start(0, "stubs/server/tls/server.p12", "standin"), 30.seconds)
  val port: Int = binding.localAddress.getPort
  implicit val mat: ActorMaterializer = ActorMaterializer()

  /**
   * The settings a collector needs to talk to this server.
   */
  val config = new TypesafeConfiguration(ConfigFactory.parseString(
    s"""collector.server { port = $port, trust-store { path = "stubs/server/tls/trust.p12", password = standin } }""")
    .withFallback(ConfigFactory.load()))

  def api(queueSize: Int = 16, timeout: FiniteDuration = 10.seconds, credentials: Option[HttpCredentials] = None) =
    new ServerRestApi(queueSize, "127.0.0.1", port, timeout, ConnectionContextBuilder.httpsContext(config), "127.0.0.1", credentials)

  /**
   * The next line of the given kind the server writes out within the time, skipping others.
   */
  def next(kind: String, within: FiniteDuration = 30.seconds): JsObject = {
    val end = System.nanoTime() + within.toNanos
    Iterator.continually(lines.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS))
      .map(line => Option(line).getOrElse(throw new AssertionError(s"No $kind line within $within")))
      .find(_.fields("kind") == JsString(kind)).get
  }

  /**
   * Closes the port and the connections to it for the given time, then listens on it again.
   */
  def pause(time: FiniteDuration): Unit = {
    Await.result(binding.terminate(1.second), 30.seconds)
    Thread.sleep(time.toMillis)
    binding = Await.result(server.start(port, "stubs/server/tls/server.p12", "standin"), 30.seconds)
  }

  def stop(): Unit = Await.result(Http().shutdownAllConnectionPools().flatMap(_ => system.terminate())(system.dispatcher), 30.seconds)
}
