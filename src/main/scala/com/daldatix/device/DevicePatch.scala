/*
 * Applies optional edits to a ParameterizedDevice through copy: each None keeps the device's
 * current value, and an IP string is resolved with InetAddress.getByName.
 */
package com.daldatix.device

import java.net.InetAddress

case class DevicePatch(name: Option[String] = None, ipAddress: Option[String] = None, monitoringEnabled: Option[Boolean] = None) {
  def patch(device: ParameterizedDevice) = device.copy(
    name = name.getOrElse(device.name),
    ipAddress = ipAddress.map(InetAddress.getByName).getOrElse(device.ipAddress),
    monitoringEnabled = monitoringEnabled.getOrElse(device.monitoringEnabled)
  )
}
