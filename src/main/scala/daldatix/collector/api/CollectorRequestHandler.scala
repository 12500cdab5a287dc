package daldatix.collector.api

import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import com.codahale.metrics.health.HealthCheckRegistry
import com.daldatix.appmonitoring.HealthCheckStatus
import com.daldatix.instrument.measures.MetricMeasurer
import com.daldatix.json.HealthCheckJsonProtocol

/**
 * The routes of the collector's own HTTP endpoint: `GET /health` answers the result of the
 * registered health checks, 200 when all are up and 503 otherwise.
 */
class CollectorRequestHandler(healthCheck: HealthCheckRegistry, measurer: MetricMeasurer) extends HealthCheckJsonProtocol {

  val route: Route = path("health") {
    get {
      measurer.getMeter(CollectorRequestHandler.HEALTH_REQUESTS_METER).mark()
      val health = healthCheckRegistryJsonFormat.write(healthCheck)
      val up = health.asJsObject.fields.get("status").contains(StatusFormat.write(HealthCheckStatus.UP))
      complete(if (up) StatusCodes.OK else StatusCodes.ServiceUnavailable, health)
    }
  }
}

object CollectorRequestHandler {
  val HEALTH_REQUESTS_METER = "collector-api.health-requests"
}
