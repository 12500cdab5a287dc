/*
 * Adapts an AWK run to the monitoring parser: dynamic variables become DynamicVariableKey entries
 * for the runner, and the metrics and dynamic variables the script emits form the result, while
 * tags and raw output are dropped.
 */
package daldatix.collector.commands.parsing.awk

import daldatix.collector.commands.parsing.{MonitoringParser, MonitoringParserResult}
import org.slf4j.LoggerFactory

import scala.util.Try

class AwkMonitoringParser(runner: CollectorAwkRunner) extends MonitoringParser[String] {
  val logger = LoggerFactory.getLogger(getClass)

  override def parse(data: String, time: Long, dynamicVariables: Map[String, String]): Try[MonitoringParserResult] = {
    // Translate dynamic variables to AwkVariables
    val awkVariables: Map[DaldatixAwkVariableKey, AnyRef] = dynamicVariables.map { case (key, value) => (DynamicVariableKey(key) -> value) }

    // A Failure from the runner passes through as it is.
    runner.run(data, awkVariables, time).map(awkResult =>
      MonitoringParserResult(awkResult.metrics, awkResult.dynamicVariables))
  }

  override def parsedVariablesKeys: Set[String] = runner.parsedVariablesKeys
}
