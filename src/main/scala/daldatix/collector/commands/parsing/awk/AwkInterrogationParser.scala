/*
 * Adapts an AWK run to the interrogation parser: incoming dynamic variables are rekeyed as
 * DynamicVariableKey entries and passed to the shared runner, and only the tags and dynamic
 * variables it emits become the result.
 */
package daldatix.collector.commands.parsing.awk

import daldatix.collector.commands.parsing.{InterrogationParser, InterrogationParserResult}

import scala.util.Try

class AwkInterrogationParser(runner: CollectorAwkRunner) extends InterrogationParser[String] {
  override def parse(data: String, time: Long, dynamicVariables: Map[String, String]): Try[InterrogationParserResult] = {
    // Translate dynamic variables to AwkVariables
    val awkVariables: Map[DaldatixAwkVariableKey, AnyRef] = dynamicVariables.map{case(key,value) => (DynamicVariableKey(key) -> value)}

    // The script's metrics and raw output are dropped, and a runner Failure is returned unchanged.
    runner.run(data, awkVariables, time).map(awkResult =>
      InterrogationParserResult(awkResult.tags, awkResult.dynamicVariables))
  }

  override def parsedVariablesKeys: Set[String] = runner.parsedVariablesKeys
}
