/*
 * Defines immutable metrics as a tag map, a value and a timestamp, with a Double kind and a JSON
 * kind. Every "with" method and copy returns a new instance instead of changing the one it is
 * called on. Each companion apply folds optional name, step and data-type arguments into tags
 * under the keys in object Metric. MetricMessage groups a list of metrics with message-level tags.
 */
package com.daldatix.metrics

import spray.json.JsValue

/**
 * base trait for all metric implementations.
 */
trait Metric {

  type MetricType

  def tags: Map[String, String]

  def value: MetricType

  def timeStamp: Long

  /**
   * The name is read from the tags under MetricNameTag, so it is only set when some earlier step
   * added that key.
   */
  def name: String = tags(Metric.MetricNameTag)

  def withTags(additionalTags: Map[String, String]): Metric

  def withOptionalTags(optionalTags: Map[String, String]): Metric

  def withTimestamp(timestamp: Long): Metric

  def deviceId: Option[String] = tags.get(GlobalTags.DeviceId)

  /**
   * Goes through withTags, so an existing device id is replaced.
   */
  def withDeviceId(id: String): Metric = withTags(Map(GlobalTags.DeviceId -> id))
}

object Metric {

  final val MetricNameTag: String = "im.name"
  final val TsDataTypeTag: String = "im.dstype"
  final val TsStepTag: String = "im.step"
  final val ResourceMetricTag: String = "resource-metric"
}

case class DoubleMetric private (tags: TagsMap, value: Double, timeStamp: Long) extends Metric with Serializable {
  override type MetricType = Double

  override def withTags(additionalTags: Map[String, String]) = DoubleMetric(tags ++ additionalTags, value, timeStamp)

  /**
   * Existing tags win on key clashes (keys match ignoring case), so these only fill in keys that
   * are not yet set.
   */
  override def withOptionalTags(optionalTags: Map[String, String]) = DoubleMetric(TagsMap(optionalTags) ++ tags, value, timeStamp)

  /**
   * Accepts a plain Map and sends it back through the companion apply, which wraps the tags in a
   * TagsMap again.
   */
  def copy(tags: Map[String, String] = tags, value: Double = value, timeStamp: Long = timeStamp): DoubleMetric = DoubleMetric(tags, value, timeStamp)

  override def withTimestamp(timestamp: Long) = DoubleMetric(tags, value, timestamp)
}

object DoubleMetric {
  /**
   * Each Some argument becomes one extra tag; for example, step = Some(60) adds "im.step" -> "60".
   */
  def apply(tags: Map[String, String], value: Double, timeStamp: Long, name: Option[String] = None, step: Option[Long] = None, dsType: Option[String] = None): DoubleMetric = {
    val nameTag = name map { n => Metric.MetricNameTag -> n }
    val stepTag = step map { s => Metric.TsStepTag -> s.toString }
    val dsTypeTag = dsType map { d => Metric.TsDataTypeTag -> d }

    // The optional tags are appended after the given map, so with a plain Map they override
    // matching keys already in tags.
    DoubleMetric(new TagsMap(tags ++ nameTag ++ stepTag ++ dsTypeTag), value, timeStamp)
  }
}

case class ComplexMetric(tags: TagsMap, value: JsValue, timeStamp: Long) extends Metric {
  override type MetricType = JsValue

  override def withTags(additionalTags: Map[String, String]) = ComplexMetric(tags ++ additionalTags, value, timeStamp)

  /**
   * Existing tags win on key clashes (keys match ignoring case), so these only fill in keys that
   * are not yet set.
   */
  override def withOptionalTags(optionalTags: Map[String, String]) = ComplexMetric(TagsMap(optionalTags) ++ tags, value, timeStamp)

  def copy(tags: Map[String, String] = tags, value: JsValue = value, timeStamp: Long = timeStamp): ComplexMetric = ComplexMetric(tags, value, timeStamp)

  override def withTimestamp(timestamp: Long) = new ComplexMetric(tags, value, timestamp)
}

object ComplexMetric {
  /**
   * Only the name is folded in here; JSON metrics take no step or data-type argument.
   */
  def apply(tags: Map[String, String], value: JsValue, timeStamp: Long, name: Option[String] = None): ComplexMetric = {
    val nameTag = name map { n => Metric.MetricNameTag -> n }

    new ComplexMetric(new TagsMap(tags ++ nameTag), value, timeStamp)
  }
}

/**
 * The message tags are kept apart from each metric's own tags and default to empty.
 */
case class MetricMessage(metrics: List[Metric], tags: Map[String, String] = Map[String, String]())
