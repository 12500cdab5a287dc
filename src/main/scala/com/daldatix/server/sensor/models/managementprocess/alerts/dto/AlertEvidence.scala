package com.daldatix.server.sensor.models.managementprocess.alerts.dto

/**
 * What shows an alert item's state: the command run on the device and its output, when known.
 */
case class AlertEvidence(command: Option[String] = None, output: Option[String] = None)
