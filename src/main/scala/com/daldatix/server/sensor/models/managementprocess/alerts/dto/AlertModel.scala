package com.daldatix.server.sensor.models.managementprocess.alerts.dto

import com.daldatix.server.sensor.models.managementprocess.alerts.AlertBlock
import org.joda.time.DateTime

/**
 * An alert raised on a device by an automation-policy item (uniqueIdentifier). id is the alert's
 * UID and alertId its number, both set once stored.
 */
case class AlertModel(id: Option[String],
                      alertId: Option[Int],
                      domain: Option[String],
                      headline: String,
                      subHeadline: Option[String],
                      alertBlocks: Seq[AlertBlock],
                      associatedDeviceId: String,
                      uniqueIdentifier: String,
                      configurationSetId: Option[Long],
                      severity: AlertSeverity,
                      alertType: AlertType,
                      createdAt: DateTime,
                      updatedAt: DateTime,
                      revalidatedAt: DateTime,
                      isResolved: Boolean,
                      isAcked: Boolean,
                      notes: Seq[AlertNote]) {

  /**
   * The blocks as text: each header on its own line, then the block's text.
   */
  def getAlertBody: String = alertBlocks.map(b => b.header + "\n" + b.text).mkString("\n")
}
