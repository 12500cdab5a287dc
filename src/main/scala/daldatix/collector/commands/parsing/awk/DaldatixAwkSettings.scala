/*
 * Settings for an AWK run, holding a time value passed to AwkSettings, keyed variables, and a
 * mutable output where metrics, tags and dynamic variables collect.
 */
package daldatix.collector.commands.parsing.awk

import com.daldatix.metrics.Metric
import org.jawk.util.AwkSettings

import scala.collection.mutable

/**
 * The default output is built anew on each construction, but copy reuses the same mutable output.
 */
case class DaldatixAwkSettings(time: Long, variables: Map[DaldatixAwkVariableKey, AnyRef] = Map(), daldatixOutput: DaldatixAwkOutput = DaldatixAwkOutput()) extends AwkSettings(time)

case class DaldatixAwkOutput(metrics: mutable.Buffer[Metric] = mutable.Buffer(), tags: mutable.Map[String, String] = mutable.Map(), dynamicVariables: mutable.Map[String, mutable.Set[String]] = mutable.Map())
