/*
 * Typed device settings: each case class pairs a name, a value and a group string with a type tag
 * from DeviceParameterType. DeviceParameter.apply indexes parameters by name, and the implicit
 * helper reads a value back, cast to the caller's type or replaced by a default.
 */
package com.daldatix.device

import org.joda.time.Duration

case class DoubleDeviceParameter(val name: String, val value: Double, val parameterGroup: String) extends DeviceParameter[Double] {
  override def parameterType: String = DeviceParameterType.DOUBLE_PARAMETER
}

case class IntDeviceParameter(val name: String, val value: Int, val parameterGroup: String) extends DeviceParameter[Int] {
  override def parameterType: String = DeviceParameterType.INT_PARAMETER
}

case class BooleanDeviceParameter(val name: String, val value: Boolean, val parameterGroup: String) extends DeviceParameter[Boolean] {
  override def parameterType: String = DeviceParameterType.BOOLEAN_PARAMETER
}

case class StringDeviceParameter(val name: String, val value: String, val parameterGroup: String) extends DeviceParameter[String] {
  override def parameterType: String = DeviceParameterType.STRING_PARAMETER
}

case class DurationDeviceParameter(val name: String, val value: Duration, val parameterGroup: String) extends DeviceParameter[Duration] {
  override def parameterType: String = DeviceParameterType.DURATION_PARAMETER
}

object ParameterGroup {
  /**
   * Connection groups reuse the ConnectionType names, not separate literals.
   */
  val SSH_CONNECTION = ConnectionType.SshConnection.name
  val SNMP_CONNECTION = ConnectionType.SnmpConnection.name

  val HTTP_CONNECTION = ConnectionType.HttpConnection.name
  val HTTPS_CONNECTION = ConnectionType.HttpsConnection.name

  val RESOURCE_MONITORING = "resource_test"
  val GENERAL = "general"
}

object DeviceParameterType {
  val DOUBLE_PARAMETER = "double"
  val INT_PARAMETER = "int"
  val BOOLEAN_PARAMETER = "boolean"
  val STRING_PARAMETER = "string"
  val DURATION_PARAMETER = "duration"
}

trait DeviceParameter[A] {
  def parameterType: String

  def name: String

  def value: A

  def parameterGroup: String
}

object DeviceParameter {
  def apply(params: Seq[DeviceParameter[_]]): Map[String, DeviceParameter[_]] = {
    // toMap keeps the last entry for a repeated name, so Int parameters ("t", 1) then ("t", 2)
    // leave only the second.
    params.map(dp => dp.name -> dp).toMap
  }

  /**
   * The default is passed by name, so it is evaluated only when the lookup falls through.
   */
  final implicit class DeviceParametersHelper(val params: Map[String, DeviceParameter[_]]) extends AnyVal {
    // Missing or null entries fall back to the default value
    def getParameter[A](parameterName: String, defaultValue: => A): A = params.get(parameterName) match {
      // Erasure makes this cast unchecked, so an Int read as String passes here and fails only
      // where the value is used.
      case Some(p: DeviceParameter[_]) => p.value.asInstanceOf[A]
      case _ => defaultValue
    }
  }
}
