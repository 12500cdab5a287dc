/*
 * Converts health-check status values to and from JSON strings, and renders a metrics
 * HealthCheckRegistry as a JSON status document. Writing the registry runs every registered check,
 * turns each result into an attribute, and derives one overall status from those attributes.
 * Reading a registry back is never supported and always throws.
 */
package com.daldatix.json

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import com.codahale.metrics.health.HealthCheckRegistry
import com.daldatix.appmonitoring.HealthCheckStatus
import com.daldatix.appmonitoring.HealthCheckStatus.{HealthCheckAttribute, Status}
import spray.json._

import scala.collection.JavaConversions._

trait HealthCheckJsonProtocol extends SprayJsonSupport with DefaultJsonProtocol {
  implicit object StatusFormat extends RootJsonFormat[Status] {

    override def write(obj: Status): JsValue = {
      JsString(obj.asString)
    }

    override def read(json: JsValue): Status = {
      val UP_STRING = HealthCheckStatus.UP.asString
      val ERROR_STRING = HealthCheckStatus.ERROR.asString
      json match {
        // The backticks match against the existing UP and ERROR strings instead of binding a new
        // variable; without them this case would accept any string as UP.
        case JsString(`UP_STRING`) => HealthCheckStatus.UP
        case JsString(`ERROR_STRING`) => HealthCheckStatus.ERROR
        case JsString(wrongStatus) => throw DeserializationException(s"Unknown status: $wrongStatus")
        case wrongJson => throw DeserializationException(s"Wrong type. Status should be a string: $wrongJson")
      }
    }
  }

  implicit val monitoringAttributeFormat = jsonFormat3(HealthCheckAttribute)

  implicit val serviceMonitoringStatusFormat = jsonFormat2(HealthCheckStatus.apply)

  implicit val healthCheckRegistryJsonFormat = new RootJsonFormat[HealthCheckRegistry] {
    override def write(healthChecks: HealthCheckRegistry): JsValue = {
      val results = healthChecks.runHealthChecks()
      val attributes = results.map {
        case (service, result) =>
          val status = if (result.isHealthy) HealthCheckStatus.UP else HealthCheckStatus.ERROR
          // Option turns a null result message into None, so the attribute carries no message.
          HealthCheckAttribute(service, status, Option(result.getMessage))
      }.toSeq
      // The overall status is UP only if every check is up; forall is true on an empty registry,
      // so having no checks reports UP.
      val isAllUp = attributes.forall(_.status == HealthCheckStatus.UP)
      val status = if (isAllUp) HealthCheckStatus.UP else HealthCheckStatus.ERROR
      HealthCheckStatus(status, attributes).toJson
    }

    override def read(json: JsValue): HealthCheckRegistry = throw DeserializationException("Cannot deserialize HealthCheckRegistry")
  }

}
