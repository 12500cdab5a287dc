/*
 * Starts the collector's HTTP server on a free port with a health check registry and reads /health
 * over a real HTTP request. An empty registry answers 200 with status UP. Once an unhealthy check
 * is registered, the answer is 503 with the check's name and message. The actor system is
 * terminated even when an assertion fails.
 */
package daldatix.collector.api

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.client.RequestBuilding.Get
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.unmarshalling.Unmarshal
import akka.stream.ActorMaterializer
import com.codahale.metrics.health.HealthCheck
import com.codahale.metrics.health.HealthCheckRegistry
import com.daldatix.instrument.measures.EmptyMeasurer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.Await
import scala.concurrent.duration._

class CollectorHttpServerTest {

  @Test def healthAnswersTheHealthChecks(): Unit = {
    implicit val system: ActorSystem = ActorSystem("collector-http-server-test")
    implicit val mat: ActorMaterializer = ActorMaterializer()
    try {
      val registry = new HealthCheckRegistry()
      // Port 0 takes a free port, and the port actually used is read back from the binding.
      val binding = new CollectorHttpServer("test", 0, 10.seconds, new CollectorRequestHandler(registry, EmptyMeasurer)).start()
      def health() = {
        val response = Await.result(Http().singleRequest(Get(s"http://127.0.0.1:${binding.localAddress.getPort}/health")), 10.seconds)
        (response.status, Await.result(Unmarshal(response.entity).to[String], 10.seconds))
      }
      assertEquals((StatusCodes.OK, """{"attributes":[],"status":"UP"}"""), health())

      // Registering after the first request shows that checks are read at each request.
      registry.register("server", new HealthCheck { override def check() = HealthCheck.Result.unhealthy("unreachable") })
      assertEquals((StatusCodes.ServiceUnavailable, """{"attributes":[{"message":"unreachable","name":"server","status":"ERROR"}],"status":"ERROR"}"""), health())
    } finally Await.result(system.terminate(), 10.seconds)
  }
}
