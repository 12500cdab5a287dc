/*
 * Models the devices that are monitored. The Device trait exposes identity, network address, tags,
 * labels and interrogation state, and it is implemented by a plain record and by one that also
 * carries typed parameters. ParameterizedDevice wraps an existing Device with a parameter map and
 * can be turned into a DeviceInfo, which holds the address as text.
 */
package com.daldatix.device

import java.net.InetAddress

import com.daldatix.server.models.NonUniqueLabel
import org.joda.time.DateTime

object Device {
  /**
   * These are shared key names for looking up common entries in a device's tags map.
   */
  val VendorTag = "vendor"
  val ModelTag = "model"
  val OsNameTag = "os.name"
  val OsVersionTag = "os.version"
}

trait Device extends Monitored {
  def id: String

  def name: String

  def ipAddress: InetAddress

  def tags: Map[String, String]

  def monitoringEnabled: Boolean

  def lastInterrogation: Option[DateTime]

  def labels: Seq[NonUniqueLabel]

  /**
   * The Monitored accessors delegate to id, name and ipAddress, so implementations only supply
   * those.
   */
  override def getUid = id

  override def getName = name

  override def getIpAddress = ipAddress
}

case class SimpleDevice(id: String,
                        name: String,
                        ipAddress: InetAddress,
                        tags: Map[String, String],
                        monitoringEnabled: Boolean,
                        lastInterrogation: Option[DateTime],
                        labels: Seq[NonUniqueLabel]) extends Device

object ParameterizedDevice {
  /**
   * Copies every Device field unchanged and only adds parameters, so a field added to Device must
   * also be passed here.
   */
  def apply(device: Device, parameters: Map[String, DeviceParameter[_]]) =
    new ParameterizedDevice(device.id,
      device.name,
      device.ipAddress,
      device.tags,
      device.monitoringEnabled,
      device.lastInterrogation,
      device.labels,
      parameters)
}

case class ParameterizedDevice(id: String,
                               name: String,
                               ipAddress: InetAddress,
                               tags: Map[String, String],
                               monitoringEnabled: Boolean,
                               lastInterrogation: Option[DateTime],
                               labels: Seq[NonUniqueLabel],
                               parameters: Map[String, DeviceParameter[_]]) extends Device {
  def asDeviceInfo: DeviceInfo = {
    new DeviceInfo(id, name, ipAddress.getHostAddress, parameters, tags)
  }
}

/**
 * The address is kept as a plain String here, not an InetAddress, so building one never parses or
 * resolves anything.
 */
case class KnownDevice(name: String, ipAddress: String)
