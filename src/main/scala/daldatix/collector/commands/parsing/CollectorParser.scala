package daldatix.collector.commands.parsing

import com.daldatix.metrics.Metric

import scala.util.Try

/**
 * Turns the output of a command step's remote operation into a result.
 *
 * @tparam A the type of the remote operation's output
 */
trait CollectorParser[A] {
  /**
   * @param data the output of the remote operation
   * @param time the time the results are stamped with
   * @param dynamicVariables the dynamic variables the step was run with
   */
  def parse(data: A, time: Long, dynamicVariables: Map[String, String]): Try[CollectorParserResult]

  /**
   * The names of the dynamic variables this parser can write, which the next step may read.
   */
  def parsedVariablesKeys: Set[String]
}

trait InterrogationParser[A] extends CollectorParser[A] {
  override def parse(data: A, time: Long, dynamicVariables: Map[String, String]): Try[InterrogationParserResult]
}

trait MonitoringParser[A] extends CollectorParser[A] {
  override def parse(data: A, time: Long, dynamicVariables: Map[String, String]): Try[MonitoringParserResult]
}

/**
 * Sealed, so matches over result kinds are checked for exhaustiveness.
 */
sealed trait CollectorParserResult {
  /**
   * The values of each dynamic variable written, which feed the next step.
   */
  def dynamicVariables: Map[String, Set[String]]
}

case class InterrogationParserResult(tags: Map[String, String], dynamicVariables: Map[String, Set[String]]) extends CollectorParserResult

case class MonitoringParserResult(metrics: Set[Metric], dynamicVariables: Map[String, Set[String]]) extends CollectorParserResult
