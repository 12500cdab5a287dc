/*
 * Checks the sensor model classes. Automation policy items get built-in parameters whose defaults
 * depend on severity, and groups nest one way only. Ignored-item settings match by literal name or
 * regex and survive their text form. Device profiles round-trip through JSON, with names kept
 * unique in a model. The alert wrapper flattens blocks of items and builds a text description.
 */
package com.daldatix.server.sensor.models

import java.util.{EnumSet, regex}

import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.sensor.integration.parameters.IntegerParameter
import com.daldatix.server.sensor.models.automationpolicy._
import com.daldatix.server.sensor.models.automationpolicy.AutomationPolicyItemType._
import com.daldatix.server.sensor.models.deviceprofile.{DeviceProfileData, DeviceProfileModel}
import com.daldatix.server.sensor.models.managementprocess.alerts._
import com.daldatix.server.sensor.models.managementprocess.alerts.dto._
import com.fasterxml.jackson.databind.ObjectMapper
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class ModelsTest {

  /** an item always carries the notes, alert and severity parameters; the alert default follows the severity */
  @Test def automationPolicyItems(): Unit = {
    // A caller-supplied definition under the built-in key "ALERT_SETTING", with `NEVER` as its
    // default.
    val own = new ParameterDefinition("ALERT_SETTING", "c", "f", "d", ParameterDefinition.UIType.ENUM, AutomationPolicyItemAlertSetting.NEVER)
    // The critical and information severities are given together, and the default severity is
    // asserted to be CRITICAL.
    val critical = new AutomationPolicyItem(EnumSet.of(SEVERITY_CRITICAL, SEVERITY_INFORMATION), "cpu-high", "CPU high", AutomationPolicyItemGroup.SECURITY_DEVICE_MONITORING, "d")
    val warn = new AutomationPolicyItem(EnumSet.of(SEVERITY_WARNING), "disk", "Disk", AutomationPolicyItemGroup.SECURITY_DEVICE_MONITORING, "d", own)
    assertEquals(Set("CUSTOMIZED_ALERT_NOTES", "ALERT_SETTING", "ALERT_SEVERITY_SETTING"), critical.getParameters.keySet.asScala)
    assertEquals(AlertSeverity.CRITICAL, critical.getParameters.get("ALERT_SEVERITY_SETTING").getDefaultValue.asEnumValue(classOf[AlertSeverity]))
    assertEquals("SNMP_AND_LOG", critical.getParameters.get("ALERT_SETTING").getDefaultValue.asString)
    assertEquals("NEVER", warn.getParameters.get("ALERT_SETTING").getDefaultValue.asString) // the caller's own wins
    // A null group with the `SECURITY` type is rejected when the item is built.
    assertThrows(classOf[RuntimeException], () => new AutomationPolicyItem(EnumSet.of(SECURITY), "x", "x", null, "x"))
    // Nesting goes one way: security monitoring is under non-Daldatix monitoring, not the reverse.
    assertTrue(AutomationPolicyItemGroup.SECURITY_DEVICE_MONITORING.isSubGroupOf(AutomationPolicyItemGroup.NON_DALDATIX_DEVICE_MONITORING))
    assertFalse(AutomationPolicyItemGroup.NON_DALDATIX_DEVICE_MONITORING.isSubGroupOf(AutomationPolicyItemGroup.SECURITY_DEVICE_MONITORING))
  }

  /** ignored items match plain names literally or by regex, and persist as text */
  @Test def ignoredItems(): Unit = {
    // The Scala literal "a\\Eb" is a, backslash, E, b. It contains `\E`, which ends a quoted
    // section in a regex, yet it must still match itself literally.
    val setting = new AutomationPolicyItemIgnoredItemsSetting(new IgnoredAlertItem("eth0.1"), new IgnoredAlertItem("a\\Eb"), new IgnoredAlertItem(regex.Pattern.compile("tmp.*")))
    assertTrue(setting.isBeingIgnored("eth0.1") && setting.isBeingIgnored("a\\Eb") && setting.isBeingIgnored("tmp42"))
    // The dot in "eth0.1" is literal, so "eth0x1" does not match.
    assertFalse(setting.isBeingIgnored("eth0x1"))
    // The text form has to keep the literal names and the regex items apart, or equality after
    // reading back would fail.
    assertEquals(setting, AutomationPolicyItemIgnoredItemsSetting.fromPersistableString(setting.toPersistableString))
  }

  /** device profiles keep their parameters through JSON and are found by unique name */
  @Test def deviceProfiles(): Unit = {
    val data = new DeviceProfileData("fw-default", "Firewall")
    // The setter replaces the list, which holds a single integer parameter.
    data.setParameterList(java.util.Arrays.asList(new IntegerParameter("c", "interval", "Interval", "d", 60)))
    val mapper = new ObjectMapper()
    val back = mapper.readValue(mapper.writeValueAsString(data), classOf[DeviceProfileData])
    assertEquals(data, back)
    assertEquals(60, back.getParameterList.get(0).asParameterValue.asInteger)
    val model = new DeviceProfileModel("site")
    // Profiles are keyed by name, so a second "fw-default" is refused and the first stays.
    assertTrue(model.addDeviceProfile(back))
    assertFalse(model.addDeviceProfile(new DeviceProfileData("fw-default", "Firewall")))
    // `assertSame` shows the model keeps the instance that was added, not a copy.
    assertSame(back, model.getProfile("fw-default"))
  }

  @Test def deviceProfilePossibleValuesInEitherOrder(): Unit = {
    // Two JSON fragments, tried in both orders to show that `possibleValues` survives whether it
    // comes before or after `parameterList`.
    val (params, values) = (""""parameterList":[{"type":"integer","name":"interval","value":60}]""", """"possibleValues":{"interval":["30"]}""")
    for (body <- Seq(s"$params,$values", s"$values,$params")) {
      val back = new ObjectMapper().readValue(s"""{"deviceProfileName":"fw","deviceProfileDisplayName":"Firewall",$body}""", classOf[DeviceProfileData])
      // The body is the failure message, so the failing order is named.
      assertEquals(java.util.Arrays.asList("30"), back.getPossibleValues.get("interval"), body)
    }
  }

  /** the wrapper collects the items of items blocks, in order; names join with the separator */
  @Test def alertDtos(): Unit = {
    val (a, b, c) = (new AlertItem("1", "eth0"), new AlertItem("2", "eth1"), new AlertItem("3", "eth2", AlertEvidence(Some("show int"))))
    val now = DateTime.now
    // Here `Some(7)` and `Some("u-1")` become the id and uid, the `None` that follows becomes an
    // empty domain name, and `Some(3L)` becomes the configuration set, as asserted below.
    val alert = AlertModel(Some("u-1"), Some(7), None, "Links down", None,
      Seq(ItemsAlertBlock("Down", Seq(a, b)), TextAlertBlock("Why", "cable"), ItemsAlertBlock("Flapping", Seq(c))),
      "dev-1", "links-down", Some(3L), AlertSeverity.ERROR, AlertType.INFORMATIONAL, now, now, now, false, true, Nil)
    val w = new AlertModelWrapper(alert)
    // The text block has no items, so only the headers of the two items blocks come back.
    assertEquals(Seq("Down", "Flapping"), w.getIncludedAlertItems.asScala.map(_.getHeader))
    assertEquals(Seq(a, b, c), w.getIncludedAlertItemsFlat.asScala)
    assertEquals((7, "u-1", "", java.util.Optional.of(3L)), (w.getAlertId.intValue, w.getUid, w.getDomainName, w.getConfigurationSet))
    // Each block adds its header and then its content on separate lines. Item names are joined
    // with ", ".
    assertEquals("Down\neth0, eth1\nWhy\ncable\nFlapping\neth2", w.getDescription)
    // The severity survives a round trip through its numeric priority.
    assertEquals(AlertSeverity.ERROR, AlertSeverity.toSeverity(w.getAlertSeverity.getPriority))
    // Same id, name and last occurrence, but "" as the third argument, where `c` carries evidence.
    // The two are not equal.
    assertNotEquals(c, new AlertItem("3", "eth2", "", c.getLastOccurrence))
  }
}
