/*
 * Defines the JSON shape of command-parsing test fixtures, where each named case pairs a timezone
 * id and a parsing input with the result expected from it. The companion object supplies
 * spray-json formats for metrics and execution results. The result format delegates its metric set
 * to the metric format, so both must be in implicit scope together.
 */
package daldatix.collector.commandrunner.testing

import com.daldatix.metrics.{ComplexMetric, DoubleMetric, Metric}
import daldatix.collector.commands.execution.{CommandExecutionResult, InterrogationCommandExecutionResult, MonitoringCommandExecutionResult}
import daldatix.collector.commandrunner.CommandParsingInput
import spray.json.{DefaultJsonProtocol, JsObject, JsString, JsValue, RootJsonFormat, _}

/**
 * Cases are held in a Set, so two identical cases collapse into one.
 */
case class CommandParsingTest(cases: Set[CommandParsingTestCase])

case class CommandParsingTestCase(name: String, timezoneId: String, input: CommandParsingInput, expectedResult: CommandExecutionResult)

object CommandParsingTest {

	import DefaultJsonProtocol._

	// Metrics are written as objects carrying a "type" discriminator: "ts" for double metrics, "snapshot" for complex ones
	implicit object MetricJsonFormat extends RootJsonFormat[Metric] {

		private val METRIC_TYPE = "type"

		private val METRIC_TAGS = "tags"

		private val METRIC_VALUE = "value"

		private val METRIC_TIMESTAMP = "timestamp"

		private val TYPE_TS = "ts"

		private val TYPE_SNAPSHOT = "snapshot"

		override def write(obj: Metric): JsValue = obj match {
			// Tags are written from the wrapped map in tags.tags, which read later rebuilds from a
			// plain Map[String, String].
			case DoubleMetric(tags, value, timeStamp) => JsObject(
				METRIC_TYPE -> TYPE_TS.toJson,
				METRIC_TAGS -> tags.tags.toJson,
				METRIC_VALUE -> value.toJson,
				METRIC_TIMESTAMP -> timeStamp.toJson
			)

			// The complex value is already a JsValue and is embedded unchanged.
			case ComplexMetric(tags, value, timestamp) => JsObject(
				METRIC_TYPE -> TYPE_SNAPSHOT.toJson,
				METRIC_TAGS -> tags.tags.toJson,
				METRIC_VALUE -> value,
				METRIC_TIMESTAMP -> timestamp.toJson
			)
		}

		override def read(json: JsValue): Metric = {
			// getFields returns only the fields present, in the order asked. A missing field or an
			// unknown type string matches neither case and throws a MatchError. Example:
			// {"type":"ts","tags":{"host":"a"},"value":1.5,"timestamp":100} reads as
			// DoubleMetric(Map(host -> a), 1.5, 100).
			json.asJsObject.getFields(METRIC_TYPE, METRIC_TAGS, METRIC_VALUE, METRIC_TIMESTAMP) match {
				case Seq(JsString(TYPE_TS), rawTags, rawValue, rawTimestamp) => DoubleMetric(
					rawTags.convertTo[Map[String, String]], rawValue.convertTo[Double], rawTimestamp.convertTo[Long])
				case Seq(JsString(TYPE_SNAPSHOT), rawTags, value, rawTimestamp) => ComplexMetric(
					rawTags.convertTo[Map[String, String]], value, rawTimestamp.convertTo[Long])
			}
		}
	}

	// Results are written as objects carrying a "type" discriminator and the payload under "result"
	implicit object CommandExecutionResultJsonFormat extends RootJsonFormat[CommandExecutionResult] {

		private val RESULT_TYPE = "type"

		private val RESULT_VALUE = "result"

		private val TYPE_MONITORING = "monitoring"

		private val TYPE_INTERROGATION = "interrogation"

		override def write(obj: CommandExecutionResult): JsValue = obj match {
			// The second constructor field is not written, so read rebuilds the result with that
			// parameter's default and a round trip does not keep it.
			case MonitoringCommandExecutionResult(metrics, _) => JsObject(
				RESULT_TYPE -> TYPE_MONITORING.toJson,
				RESULT_VALUE -> metrics.toJson
			)

			case InterrogationCommandExecutionResult(tags, _) => JsObject(
				RESULT_TYPE -> TYPE_INTERROGATION.toJson,
				RESULT_VALUE -> tags.toJson
			)
		}

		override def read(json: JsValue): CommandExecutionResult = {
			json.asJsObject.getFields(RESULT_TYPE, RESULT_VALUE) match {
				case Seq(JsString(TYPE_MONITORING), rawValue) => MonitoringCommandExecutionResult(
					metrics = rawValue.convertTo[Set[Metric]]
				)

				case Seq(JsString(TYPE_INTERROGATION), rawValue) => InterrogationCommandExecutionResult(
					tags = rawValue.convertTo[Map[String, String]]
				)
			}
		}
	}

}
