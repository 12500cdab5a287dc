/*
 * Builds remote operation requests from collector command steps, one for each combination of
 * dynamic variable values, and merges the parsed step results into one success or failure message
 * per device and command. getEnrichedOperation expands only the first pending step, using
 * calculateCombinations to form the cartesian product of variable values. resolveParserResult
 * fills operation variables into metric tag values, and getResults folds all step results
 * according to the command's kind. Mixing classes must supply log.
 */
package daldatix.collector.actors

import akka.actor.ActorRef
import akka.event.LoggingAdapter
import com.daldatix.StringHelper._
import com.daldatix.TryHelper._
import com.daldatix.device.DeviceInfo
import com.daldatix.metrics.Metric
import daldatix.collector.actors.messages._
import daldatix.collector.commands.execution.{InterrogationCommandExecutionResult, MonitoringCommandExecutionResult}
import daldatix.collector.commands.parsing.{CollectorParserResult, InterrogationParserResult, MonitoringParserResult}
import daldatix.collector.commands.remote.RemoteOperation
import daldatix.collector.commands.{CollectorCommand, CollectorCommandStep, CollectorInterrogationCommand, CollectorMonitoringCommand}
import daldatix.collector.{CollectorFailure, CommandFailure, GenericFailure}

import scala.util.{Failure, Success, Try}

object CommandProcessing {

  case class OperationRequest(operation: RemoteOperation, commandName: String, variables: Map[String, String], tags: Map[String, String])

  /**
   * The variables default to empty, so a step built without them carries no substitutions.
   */
  case class CollectorCommandStepWithVariables[A](step: CollectorCommandStep[A], variables: Map[String, String] = Map.empty)

  /**
   * Bundles the pending steps with the results gathered so far, the variable value sets and the
   * actor that receives the outcome.
   */
  case class CommandSteps(stepsToExecute: List[CollectorCommandStepWithVariables[_]],
                          stepsResults: List[Try[CollectorParserResult]],
                          dynamicVariables: Map[String, Set[String]],
                          resultConsumer: ActorRef,
                          time: Long,
                          command: CollectorCommand)

}

trait CommandProcessing {

  import CommandProcessing._

  def log: LoggingAdapter

  /**
   * Only the head step is expanded; later steps are left in the list. An empty list yields no
   * requests. With {host -> {a, b}} the head step yields two requests, one per host.
   */
  def getEnrichedOperation(stepsToExecute: List[CollectorCommandStepWithVariables[_]], dynamicVariables: Map[String, Set[String]], command: CollectorCommand, device: DeviceInfo): List[OperationRequest] = {
    stepsToExecute match {
      case h :: _ =>
        val steps = createStepsWithVariables(h.step, dynamicVariables)
        steps map (step => getOperation(step, command, device))
      case Nil => Nil
    }
  }

  /**
   * The request takes the step's remote operation, the command name, this combination of variables
   * and the device's tags.
   */
  def getOperation(stepWithVars: CollectorCommandStepWithVariables[_], command: CollectorCommand, device: DeviceInfo) = {
    val remote = stepWithVars.step.remote
    val cmdName = command.meta.name
    OperationRequest(remote, cmdName, stepWithVars.variables, device.tags)
  }

  /**
   * Each result must be of the kind that matches the command. Tags merge left to right, so a later
   * step overrides an earlier one on the same key. Metrics merge into a Set, so equal metrics
   * collapse. Step sizes are summed.
   */
  def getResults(device: DeviceInfo, command: CollectorCommand, stepsResults: Seq[Try[CollectorParserResult]], commandStepsSize: List[Long]): CollectionCommandResultMessage = stepsResults.flattenAttempts match {
    case Success(finalResults) =>
      val result = command match {
        case _: CollectorInterrogationCommand =>
          val tags = finalResults.foldLeft(Map[String, String]())((map, result) => map ++ result.asInstanceOf[InterrogationParserResult].tags)
          log.info(s"Command:= '${command.meta.name}' ran as interrogation for device ${device.fullName}, returned Tags:= $tags.")
          val commandSize = commandStepsSize.sum
          InterrogationCommandExecutionResult(tags, commandSize)
        case _: CollectorMonitoringCommand =>
          val metrics = finalResults.foldLeft(Set[Metric]())((set, result) => set ++ result.asInstanceOf[MonitoringParserResult].metrics)
          // Metrics are grouped by their "im.name" tag, and those without it are listed under an
          // empty name, e.g. "cpu (3),  (1)".
          val metricCounts = metrics.groupBy(m => m.tags.get("im.name")).map(x => s"${x._1.getOrElse("")} (${x._2.size})").mkString(", ")
          log.info(s"Command ${command.meta.name} ran as monitoring for device ${device.fullName}, returned ${metrics.size} metrics: $metricCounts")
          val commandSize = commandStepsSize.sum
          MonitoringCommandExecutionResult(metrics, commandSize)
      }
      CollectionCommandSuccess(device, command, result)
    // A CollectorFailure is wrapped as it is, while any other throwable becomes a GenericFailure
    // that keeps its message and cause.
    case Failure(f: CollectorFailure) => CollectionCommandFailure(device, command, CommandFailure(command.meta.name, f))
    case Failure(f) => CollectionCommandFailure(device, command, CommandFailure(command.meta.name, GenericFailure(f.getMessage, Some(f))))
  }

  private def createStepsWithVariables[A](step: CollectorCommandStep[A], dynamicVariables: Map[String, Set[String]]): List[CollectorCommandStepWithVariables[A]] =
    calculateCombinations(dynamicVariables).map(varsCombination => CollectorCommandStepWithVariables(step, varsCombination)).toList

  /**
   * The recursion ends with a set holding one empty map, so a step with no dynamic variables still
   * gives one request. A key with an empty value set makes the product empty. For example, {a ->
   * {1, 2}, b -> {x}} gives {a:1, b:x} and {a:2, b:x}.
   */
  private def calculateCombinations(map: Map[String, Set[String]]): Set[Map[String, String]] = map.headOption match {
    case Some((key, values)) =>
      for {
        value <- values
        combination <- calculateCombinations(map.tail)
      } yield combination ++ Map(key -> value)
    case None => Set(Map())
  }

  /**
   * A single tag that fails to format fails the whole result. The dynamic variables are carried
   * over unchanged, and non-monitoring results pass through as they are.
   */
  def resolveParserResult(result: CollectorParserResult, variables: Map[String, String]): Try[CollectorParserResult] = result match {
    case MonitoringParserResult(metrics, dynamicVariables) =>
      metrics.map { metric =>
        // format the metric tags with the variables used for the operation
        metric.tags.map {
          case (k, v) => format(v, variables).map(k -> _)
        }.flattenAttempts
          .map(_.toMap)
          .map(metric.withTags(_))
      }.flattenAttempts
        .map(MonitoringParserResult(_, dynamicVariables))
    case _ => Success(result)
  }
}
