/*
 * Orders metrics by timestamp, then by tags through MapOrdering, then by value; all three
 * comparisons are computed, and the first nonzero one decides.
 */
package daldatix.collector.helpers.ordering

import com.daldatix.metrics.Metric
import spray.json._

class MetricOrdering extends Ordering[Metric] {
	private val tagsOrdering = new MapOrdering[String, String]()

	override def compare(m1: Metric, m2: Metric): Int = {
		Seq(
			compareTime(m1, m2),
			compareTags(m1, m2),
			compareValue(m1, m2)
		).find(_ != 0).getOrElse(0)
	}

	private def compareTime(m1: Metric, m2: Metric): Int = m1.timeStamp compareTo m2.timeStamp

	private def compareTags(m1: Metric, m2: Metric): Int = tagsOrdering.compare(m1.tags, m2.tags)

	/**
	 * Mixed kinds rank a Double above a JSON value, so Double against JsValue gives 1.
	 */
	private def compareValue(m1: Metric, m2: Metric): Int = (m1.value, m2.value) match {
		case (_: Double, _: JsValue) => 1
		case (_: JsValue, _: Double) => -1
		case (d1: Double, d2: Double) => d1.compareTo(d2)
		case (json1: JsValue, json2: JsValue) => JsValueOrdering.compare(json1, json2)
	}
}
