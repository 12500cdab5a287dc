/*
 * Checks Jackson round trips of the typed configuration parameters through their common base type.
 * It covers the nested enum format, and equality of globalized values. A shared `ObjectMapper`
 * writes each parameter with a "type" name, and `read` picks the concrete class back from that
 * name.
 */
package com.daldatix.server.params

import com.daldatix.server.params.GlobalizedParameterValue.ParameterValueHelper
import com.daldatix.server.sensor.integration.parameters._
import com.daldatix.server.sensor.models.automationpolicy.{AutomationPolicyItemAlertSetting, AutomationPolicyItemIgnoredItemsSetting}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.{AlertSeverity, IgnoredAlertItem}
import com.daldatix.time.TimeSpan
import com.fasterxml.jackson.databind.{JsonMappingException, ObjectMapper}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ParametersTest {
  private val mapper = new ObjectMapper()
  /**
   * Reads into the base type, so the "type" field alone decides which subclass is built.
   */
  private def read(json: String) = mapper.readValue(json, classOf[ConfigurationParameter])

  /** each typed parameter goes out with its "type" name and comes back as the same class and value */
  @Test def jacksonRoundTrip(): Unit = {
    val params = Seq[ConfigurationParameter](
      new StringParameter("Basic", "host", "Host", "Host name", "router1"),
      new MultiLineStringParameter("Basic", "notes", "Notes", "Notes", "a\nb"),
      new IntegerParameter("Basic", "retries", "Retries", "How many", 3),
      new LongParameter("limit", 5000000000L), new DoubleParameter("ratio", 0.25), new BooleanParameter("enabled", true),
      new TimespanParameter("poll", TimeSpan.fromSeconds(90)), new EnumParameter("sev", AlertSeverity.WARN),
      new IgnoredItemsParameter("ignored", new AutomationPolicyItemIgnoredItemsSetting(new IgnoredAlertItem("eth0.1"))))
    for (p <- params) {
      val json = mapper.writeValueAsString(p)
      val back = read(json)
      // The JSON is passed as the failure message, so a mismatch shows what was written.
      assertEquals(p.getClass, back.getClass, json)
      assertEquals(p, back)
      assertEquals(p.asParameterValue, back.asParameterValue)
    }
    // `params(2)` is the `IntegerParameter`.
    assertTrue(mapper.writeValueAsString(params(2)).contains("\"type\":\"integer\""))
    // In a triple-quoted string `\n` stays a backslash and an n, which the JSON parser turns into
    // line breaks. The lines are "x", "", " y" and "", and only two items come out.
    assertEquals(2, read("""{"type":"multiLineString","name":"n","value":"x\n\n y\n"}""").asParameterValue.asSeq.size)
  }

  /** enum values are read as {type, value} by DaldatixEnumDeserializer; unknown ones fail */
  @Test def enumParameters(): Unit = {
    val severity = read("""{"type":"enum","name":"sev","value":{"type":"AlertSeverity","value":"ERROR"}}""")
    assertEquals(ParameterDefinition.UIType.ENUM, severity.getUiType)
    assertEquals(AlertSeverity.ERROR, severity.asParameterValue.asEnumValue(classOf[AlertSeverity]))
    // Here "value" comes before "type", so the nested enum object is accepted in either key order.
    val setting = read("""{"type":"enum","name":"alert","value":{"value":"LOG_ONLY","type":"AutomationPolicyItemAlertSetting"}}""")
    assertEquals(AutomationPolicyItemAlertSetting.LOG_ONLY, setting.asParameterValue.asEnumValue(classOf[AutomationPolicyItemAlertSetting]))
    // "LOUD" is not a constant of `AlertSeverity`, so reading fails instead of giving null.
    assertThrows(classOf[JsonMappingException], () => read("""{"type":"enum","name":"x","value":{"type":"AlertSeverity","value":"LOUD"}}"""))
  }

  /** a globalized value differs from the same value with the other scope */
  @Test def globalizedValues(): Unit = {
    val v = new ParameterValue(Integer.valueOf(7))
    // Equal values with the same scope must also agree on `hashCode`, and the scope flag takes
    // part in equality.
    assertEquals(v.toGlobalized(true), v.toGlobalized(true))
    assertEquals(v.toGlobalized(true).hashCode, v.toGlobalized(true).hashCode)
    assertNotEquals(v.toGlobalized(true), v.toGlobalized(false))
    assertEquals(Integer.valueOf(7), v.toGlobalized(false).asInteger)
  }
}
