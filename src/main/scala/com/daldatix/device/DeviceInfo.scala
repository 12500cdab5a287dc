/*
 * Holds a device record (id, name, IP address, typed parameters and string tags) with queries that
 * test its tags, and lists the connection kinds. The two HTTP kinds share a subtrait and can be
 * looked up from a protocol string.
 */
package com.daldatix.device

import com.daldatix.device.ConnectionType._

case class DeviceInfo(deviceId: String, name: String, ipAddress: String, parameters: Map[String, DeviceParameter[_]], tags: Map[String, String] = Map()) {

	def this(deviceId: String, name: String, ipAddress: String) = this(deviceId, name, ipAddress, Map(), Map())

	// Both checks run on every construction, including copy, and throw IllegalArgumentException on
	// null.
	require(deviceId != null, "device id may not be null")
	require(ipAddress != null, "ip address may not be null")

	/**
	 * True only when every given pair is present in tags, and true for no arguments. Tags a→1 with
	 * (a,1),(b,2) gives false.
	 */
	def containsAttributes(attributes: (String, String)*) = attributes.foldLeft(true)((r, kv) => tags.exists(e => e == kv) && r)
	def containsAttributeKeys(attributeKeys: String*) = attributeKeys.foldLeft(true)((r, k) => tags.contains(k) && r)

	def fullName = s"$name($ipAddress)"
}

case class ExtendedDeviceInfo(device: ParameterizedDevice, deviceAlertsStatistics: Map[String, Int])

sealed trait ConnectionType {val name: String}
object ConnectionType {
	val values = Set(SnmpConnection, SshConnection, HttpConnection, HttpsConnection)
	sealed trait HttpConnectionType extends ConnectionType
	case object SnmpConnection extends ConnectionType {override val name = "Snmp"}
	case object SshConnection extends ConnectionType {override val name = "Ssh"}
	case object HttpConnection extends HttpConnectionType {override val name = "Http"}
	case object HttpsConnection extends HttpConnectionType {override val name = "Https"}
}

object HttpConnectionType {
	/**
	 * Matching is exact and case-sensitive, so "HTTPS" or "ftp" throws MatchError.
	 */
	def apply(protocol: String):HttpConnectionType = {
		protocol match {
			case "http" => HttpConnection
			case "https" => HttpsConnection
		}
	}
}
