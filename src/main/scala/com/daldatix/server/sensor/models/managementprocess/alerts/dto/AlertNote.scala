package com.daldatix.server.sensor.models.managementprocess.alerts.dto

import org.joda.time.DateTime

/**
 * A note a user wrote on an alert.
 */
case class AlertNote(author: String, text: String, createdAt: DateTime)
