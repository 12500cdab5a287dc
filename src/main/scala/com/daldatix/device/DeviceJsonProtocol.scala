/*
 * Converts devices and related request bodies to and from JSON with spray-json. A parameterized
 * device becomes a flat object with snake_case keys, and extended device info reuses that object
 * and adds an alert_statistics field. Reading walks the same keys, so both directions depend on
 * the single timestamp formatter defined here.
 */
package com.daldatix.device

import java.net.InetAddress

import com.daldatix.ApiJsonProtocols._
import com.daldatix.json.JsonProtocol
import com.daldatix.label.LabelJsonProtocol
import org.joda.time.format.ISODateTimeFormat
import spray.json._

trait DeviceJsonProtocol extends JsonProtocol with LabelJsonProtocol {
  implicit val knownDeviceFormat = jsonFormat2(KnownDevice)

  /**
   * Compact ISO form without separators or milliseconds; write and read both use it, so a written
   * timestamp parses back to the same instant.
   */
  val dateTimeFormatter = ISODateTimeFormat.basicDateTimeNoMillis

  implicit object ApiDeviceJsonFormat extends RootJsonFormat[ParameterizedDevice] {
    override def write(device: ParameterizedDevice): JsValue = {
      JsObject(
        "id" -> JsString(device.id),
        "name" -> JsString(device.name),
        "ip_address" -> JsString(device.ipAddress.getHostAddress),
        "parameters" -> device.parameters.toJson,
        "tags" -> JsObject(device.tags.map(kvp => kvp._1 -> JsString(kvp._2))),
        "monitoring_enabled" -> JsBoolean(device.monitoringEnabled),
        "last_interrogation" -> device.lastInterrogation.map(dt => JsString(dateTimeFormatter.print(dt))).getOrElse(JsNull),
        "labels" -> JsArray(device.labels.map(_.toJson).toVector)
      )
    }

    // Labels are not read back; last_interrogation may be a string or null
    override def read(json: JsValue): ParameterizedDevice = {
      // getFields returns values only for keys that exist, in the listed order, so a missing key
      // gives a shorter Seq; that, or any key holding the wrong JSON type, matches no case and
      // throws a MatchError.
      json.asJsObject.getFields(
        "id",
        "name",
        "ip_address",
        "parameters",
        "tags",
        "monitoring_enabled",
        "last_interrogation"
      ) match {
        case Seq(JsString(id), JsString(name), JsString(ipAddress), parameters, JsObject(tags), JsBoolean(monitoringEnabled), JsString(lastInterrogation)) =>
          ParameterizedDevice(id, name, InetAddress.getByName(ipAddress), tags.mapValues(_.convertTo[String]), monitoringEnabled, Some(dateTimeFormatter.parseDateTime(lastInterrogation)), Nil, parameters.convertTo[Map[String, DeviceParameter[_]]])
        // Matches the JsNull that write emits when lastInterrogation is None.
        case Seq(JsString(id), JsString(name), JsString(ipAddress), parameters, JsObject(tags), JsBoolean(monitoringEnabled), JsNull) =>
          ParameterizedDevice(id, name, InetAddress.getByName(ipAddress), tags.mapValues(_.convertTo[String]), monitoringEnabled, None, Nil, parameters.convertTo[Map[String, DeviceParameter[_]]])
      }
    }
  }

  implicit  object ExtendedDeviceInfoJsonFormat extends RootJsonFormat[ExtendedDeviceInfo] {
    val dateTimeFormatter = ISODateTimeFormat.basicDateTimeNoMillis

    override def write(ex: ExtendedDeviceInfo): JsValue = {
      // Merges the device's own fields with alert_statistics into one flat object rather than
      // nesting the device under its own key.
      JsObject(ex.device.toJson.asJsObject.fields ++ JsObject("alert_statistics" -> ex.deviceAlertsStatistics.toJson).fields)
    }

    override def read(json: JsValue): ExtendedDeviceInfo = {
      json.asJsObject.getFields("alert_statistics") match {
        case Seq(JsObject(statistics)) =>
          // Each statistic value must be a JSON number that fits an Int, or conversion throws.
          val alertStats = statistics.mapValues(_.convertTo[Int])
          // The whole object is read again as a device; the extra alert_statistics key is ignored
          // because the device reader asks only for its own keys.
          ExtendedDeviceInfo(json.convertTo[ParameterizedDevice], alertStats)
      }
    }
  }

  implicit val devicePatchFormat = jsonFormat3(DevicePatch)

  implicit val addDeviceFormat = jsonFormat5(AddDevice)
}
