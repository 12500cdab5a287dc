/*
 * Checks `TagsMap`, whose key lookup, replacement and removal ignore case, and how a
 * `DoubleMetric` turns its name, step and device id into tags. It also checks that the merge
 * helpers differ in precedence, and that `MetricMessage` keeps its metrics in order.
 */
package com.daldatix.metrics

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class MetricTest {

  @Test def tagsMatchIgnoringCase(): Unit = {
    val tags = TagsMap("Vendor" -> "cisco", "os.name" -> "ios")
    assertEquals(Some("cisco"), tags.get("VENDOR"))
    assertTrue(tags.contains("OS.Name"))
    // adding a key replaces the entry whose key differs only in case
    assertEquals(Map("vendor" -> "juniper", "os.name" -> "ios"), (tags + ("vendor" -> "juniper")).toMap)
    assertEquals(Map("os.name" -> "ios"), (tags - "VENDOR").toMap)
  }

  @Test def metricTagMerging(): Unit = {
    // The name and the step end up as tags too, and the step is stored as the string "60".
    val metric = DoubleMetric(Map("Unit" -> "kB", "device-id" -> "old"), 12.0, 1000L, name = Some("memory-total"), step = Some(60))
    assertEquals("memory-total", metric.name)
    assertEquals(Some("60"), metric.tags.get(Metric.TsStepTag))

    // `withTags` overrides the existing "Unit" and takes the key "unit". `withOptionalTags` adds
    // only keys not already present, so "GB" is dropped and "host" is kept. `withDeviceId`
    // replaces "old".
    val merged = metric.withTags(Map("unit" -> "MB")).withOptionalTags(Map("UNIT" -> "GB", "host" -> "h1")).withDeviceId("d1")
    assertEquals(Some("MB"), merged.tags.get("UNIT"))
    assertEquals(Set("unit", "host", "device-id", Metric.MetricNameTag, Metric.TsStepTag), merged.tags.keySet)
    assertEquals(Some("h1"), merged.tags.get("host"))
    assertEquals(Some("d1"), merged.deviceId)
    assertEquals(12.0, merged.value)

    // `withTimestamp` gives a metric with the new time, while `metric` keeps 1000.
    val message = MetricMessage(List(merged, metric.withTimestamp(2000L)))
    assertEquals(List(1000L, 2000L), message.metrics.map(_.timeStamp))
    assertTrue(message.tags.isEmpty)
  }
}
