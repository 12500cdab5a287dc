/*
 * Checks the device JSON formats. A full parameterized device with labels and typed parameters is
 * written as snake_case JSON and read back, and the request and patch types are round-tripped from
 * their snake_case field names.
 */
package com.daldatix.device

import java.net.InetAddress

import com.daldatix.label.{CreateLabel, LabelPatch}
import com.daldatix.server.models.NonUniqueLabel
import org.joda.time.{DateTime, Duration}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

class DeviceJsonProtocolTest extends DeviceJsonProtocol {

  @Test def deviceRoundTrip(): Unit = {
    // One parameter of each kind, so every parameter_type tag used here is both written and read.
    val parameters = DeviceParameter(Seq(
      IntDeviceParameter("ssh_port", 2222, ParameterGroup.SSH_CONNECTION),
      DoubleDeviceParameter("cpu", 80.5, ParameterGroup.RESOURCE_MONITORING),
      BooleanDeviceParameter("enabled", true, ParameterGroup.GENERAL),
      StringDeviceParameter("community", "public", ParameterGroup.SNMP_CONNECTION),
      DurationDeviceParameter("timeout", Duration.standardSeconds(30), ParameterGroup.SSH_CONNECTION)))
    val label = NonUniqueLabel("l1", "core", Set("d1"))
    val device = ParameterizedDevice("d1", "router", InetAddress.getByName("127.0.0.1"), Map("vendor" -> "cisco"),
      monitoringEnabled = true, Some(new DateTime(2024, 1, 2, 3, 4, 5)), Seq(label), parameters)
    val extended = ExtendedDeviceInfo(device, Map("critical" -> 2))

    val json = extended.toJson.asJsObject
    assertEquals(JsString("127.0.0.1"), json.fields("ip_address"))
    assertEquals(JsArray(JsObject("id" -> JsString("l1"), "name" -> JsString("core"), "device_ids" -> JsArray(JsString("d1")))), json.fields("labels"))
    // Parameters are written as an object keyed by parameter name, and each entry is tagged with
    // its type, here int.
    assertEquals(JsString("int"), json.fields("parameters").asJsObject.fields("ssh_port").asJsObject.fields("parameter_type"))

    // labels are not read back
    assertEquals(extended.copy(device = device.copy(labels = Nil)), json.compactPrint.parseJson.convertTo[ExtendedDeviceInfo])
    // A missing last interrogation reads back as None.
    assertEquals(None, device.copy(lastInterrogation = None).toJson.convertTo[ParameterizedDevice].lastInterrogation)
  }

  @Test def snakeCaseRequestsRoundTrip(): Unit = {
    val add = AddDevice("router", "127.0.0.1", Some(Map("site" -> "lab")), Some(Set("core")), None)
    // The None field is left out of the written object, so only four keys appear.
    assertEquals(Set("name", "ip_address", "tags", "labels"), add.toJson.asJsObject.fields.keySet)
    assertEquals(add, add.toJson.convertTo[AddDevice])

    val patch = DevicePatch(ipAddress = Some("127.0.0.2"), monitoringEnabled = Some(false))
    // Fields absent from the JSON read as their defaults, so only the two given fields are set.
    assertEquals(patch, """{"ip_address":"127.0.0.2","monitoring_enabled":false}""".parseJson.convertTo[DevicePatch])
    assertEquals(LabelPatch(deviceIds = Some(Set("d2"))), """{"device_ids":["d2"]}""".parseJson.convertTo[LabelPatch])
    assertEquals(CreateLabel("edge"), CreateLabel("edge").toJson.convertTo[CreateLabel])
    // A value that does not match the declared int type makes the read fail.
    assertThrows(classOf[DeserializationException], () => """{"name":"p","value":"x","parameter_type":"int","parameter_group":"g"}""".parseJson.convertTo[DeviceParameter[_]](com.daldatix.ApiJsonProtocols.DeviceParameterFormat))
  }
}
