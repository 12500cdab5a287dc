package com.daldatix.appmonitoring

import com.daldatix.appmonitoring.HealthCheckStatus.{HealthCheckAttribute, Status}

/**
 * The health of the application: UP when every check is healthy, with one attribute per check.
 */
case class HealthCheckStatus(status: Status, attributes: Seq[HealthCheckAttribute])

object HealthCheckStatus {

  sealed trait Status {
    def asString: String
  }

  case object UP extends Status {
    override val asString = "UP"
  }

  case object ERROR extends Status {
    override val asString = "ERROR"
  }

  /**
   * The result of one health check.
   */
  case class HealthCheckAttribute(name: String, status: Status, message: Option[String])
}
