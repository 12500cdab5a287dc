package daldatix.collector.actors

import akka.actor.SupervisorStrategy.Stop
import akka.actor.{ActorRef, OneForOneStrategy, Props}
import akka.pattern.pipe
import com.daldatix.device.DeviceInfo
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import com.daldatix.utils.actors.UnhandledMessageListener
import daldatix.collector._
import daldatix.collector.actors.CommandProcessing.{CollectorCommandStepWithVariables, OperationRequest}
import daldatix.collector.actors.messages._
import daldatix.collector.commands.CollectorCommand
import daldatix.collector.commands.execution.{InterrogationCommandExecutionResult, MonitoringCommandExecutionResult}
import daldatix.collector.commands.parsing.{CollectorParser, CollectorParserResult}
import daldatix.collector.helpers.ObjectSizeFetcher
import daldatix.collector.recording.CommandRecordContext

import scala.collection.breakOut
import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

object ResultsHandler {

  case class ResultProcessing(requests: List[OperationRequest], results: List[Try[CollectorParserResult]], dynamicVariables: Map[String, Set[String]],
                              operationOutputSize : List[Long])

  /**
   * Creates the `ResultsHandler` actor
   *
   * @param clientActor The actor responsible for executing collector commands
   * @param currentStep The current step being executed and handled by this actor
   * @param next The next steps, if any, to be executed following the previous step
   * @param device The device against which all previous steps have been executed
   * @param stepTime The time handed to the step parsers
   * @param stepsResults The results of the previous steps so far
   * @param command The command being run
   * @param commandStepsSize The output sizes of the previous steps so far
   * @param recordContext The context when recording is on. Otherwise None
   * @param replyTo The actor to reply to when processing is complete
   * @return A ResultsHandler actor
   */
  def props(clientActor: ActorRef, currentStep: CollectorCommandStepWithVariables[_], next: List[CollectorCommandStepWithVariables[_]],
            device: DeviceInfo, stepTime: Long, stepsResults: List[Try[CollectorParserResult]], command: CollectorCommand, commandStepsSize : List[Long],
            recordContext: Option[CommandRecordContext], replyTo: ActorRef)(implicit metricMeasurer: MetricMeasurer): Props =
    Props(new ResultsHandler(clientActor,currentStep,next,device,stepTime,stepsResults,command,commandStepsSize,recordContext,replyTo))
}

/**
 * Helps parsing command execution results. This actor is a state machine that waits on results.
 * When it gets a result, it tries to parse it. Having performed successful parsing it checks if there are any new operations
 * to perform, and for each one it finds, it spawns a new `ResultsHandler` actor and waits for its result.
 * When there are no more operations to perform, the collected results are sent to `replyTo`.
 */
class ResultsHandler[A](client: ActorRef, currentStep: CollectorCommandStepWithVariables[A],
                                    next: List[CollectorCommandStepWithVariables[_]], device: DeviceInfo, stepTime: Long,
                                    stepsResults: List[Try[CollectorParserResult]], command: CollectorCommand,
                                    commandStepsSize : List[Long], recordContext: Option[CommandRecordContext],
                                    replyTo: ActorRef)(implicit val metricMeasurer: MetricMeasurer) extends InstrumentedActor with UnhandledMessageListener with CommandProcessing {

  override val supervisorStrategy =
    // At most 10 restarts per minute are allowed, but every decision here is Stop, so a failed
    // child is never restarted.
    OneForOneStrategy(maxNrOfRetries = 10, withinTimeRange = 1 minute) {
      case e ⇒ {
        // Inside a supervisor strategy sender() is the failing child, so the failure arrives as
        // that child's result and fills its slot in the handlers map instead of leaving it
        // pending.
        self.tell(CollectionCommandFailure(device, command, CommandFailure(command.meta.name, GenericFailure(e.getMessage, Option(e)))), sender())
        Stop
      }
    }

  import ResultsHandler._
  import context._

  setStateName("waitingForResults")

  override def receive =
    waitingForResults(Map())

  def waitingForResults(handlers: Map[ActorRef, Option[CollectionCommandResultMessage]] ): Receive = {

    // Note that if some of the handlers timeout, it is highly likely that the current command itself timed out and both the below
    // instructions and (to a lesser extend) the failure, are not very relevant
    case timeout: CommandTimeout ⇒
      val msg = new StringBuilder(s"Command Timeout: ${command.meta.name}, current step:$currentStep")
      if (handlers.nonEmpty){
        val updated = handlers.map { case (h,r) =>
          if (r.isEmpty){
            msg.append(s", timeout handler: ${h.path.name}")
            h -> Some(CollectionCommandFailure(device, command, CommandFailure(command.meta.name, timeout)))
          }
          else
            h -> r
        }

        // Every still-empty slot is filled with a timeout failure, so no handler is left pending
        // and a reply is always sent here.
        sendResultsIfNoPending(updated)//check if can send back
      }
      else{
        // With no child handlers yet, the timeout concerns this step itself and is reported
        // directly.
        sendResult(CollectionCommandFailure(device, command, CommandFailure(command.meta.name, timeout)))
      }
      log.warning(msg.toString())

    case m : CollectionCommandResultMessage ⇒
      // got result for a single handler, let's store it.
      val updated = handlers.updated(sender, Some(m))
      // This may reply and stop this actor; the state change below then has no further effect.
      sendResultsIfNoPending(updated)

      // Continue to wait for more or finish
      changeState(waitingForResults(updated), "waitingForResults")

    case OperationFailResponse(_, result, _) ⇒
      sendResult(CollectionCommandFailure(device, command, CommandFailure(command.meta.name, result)))

    // Execute operation
    case OperationSuccessResponse(commandName,result,variables,latency) if null != result =>

      recordContext.foreach(
        _.appendStepResult(currentStep, device.tags, result.toString, latency))

      def parse(output : Any): Future[Try[CollectorParserResult]] = Future {
        // On a key clash, variables from the response replace those of the step.
        val aggVars = currentStep.variables ++ variables
        log.debug(s"Parsing on device: ${device.fullName} command ${commandName} , output: ${output}, aggVars size: ${aggVars.size} values: ${aggVars}")
        currentStep
          .step.parser.asInstanceOf[CollectorParser[Any]].parse(output, stepTime, aggVars)
          .recoverWith { case failure: CollectorFailure => Failure(ParsingFailure(s"[${device.ipAddress}] $commandName", output, failure))}
      }

      // Parse operation result
      val finalResult = parse(result)
        .map {_.flatMap(resolveParserResult(_, variables))}

      val dynamicVariables = finalResult.map {
        case Success(res) ⇒ res.dynamicVariables
        // A failed parse yields no dynamic variables; its failure stays in the results, so
        // ResultProcessing falls through to the final case.
        case t ⇒
          log.error(s"failed to parse results of command: ${commandName}, $t")
          Map[String, Set[String]]()
      }

      // The newest step result is prepended, so the list runs from the latest step back to the
      // first.
      val resultsF = finalResult.map(_ :: stepsResults)

      val operationRequests = dynamicVariables
        .map { vars =>
          getEnrichedOperation(next, vars,command,device)
        }

      val commandOutputSize = ObjectSizeFetcher.getObjectSizeInBits(result)
      // All three futures come from the same parse, so they complete together and the step's
      // output size is prepended like its result.
      val allResults = for {
        request ← operationRequests
        results ← resultsF
        dynamicVariables ← dynamicVariables
      } yield ResultProcessing(request,results,dynamicVariables,commandOutputSize::commandStepsSize)

      // sender() is read now, not when the futures finish, so the ResultProcessing message keeps
      // the original sender.
      allResults.pipeTo(self)(sender())

     // Result of parsing. Either execute next operation from variables or finish processing
    case ResultProcessing(requests, parserResults, _, cmdStepsSize) if requests.nonEmpty && !parserResults.exists(_.isFailure) =>

      // We have a list of operations to execute. Each operation gets its own result handler
      val handlers = requests.zipWithIndex.map { i =>
        // Each handler runs the rest of the step chain and reports to this actor; the index suffix
        // keeps child names unique.
        val handler = actorOf(ResultsHandler.props(client, next.head, next.tail, device, stepTime, parserResults, command, cmdStepsSize, recordContext, self), s"Handler-${i._2}")
        client.tell(i._1, handler)
        handler
      }

      // Wait for handlers to return
      changeState(waitingForResults(handlers.map(_ -> None).toMap))

    case ResultProcessing(_, parserResults, _, cmdStepsSize)=>
      val processedResults = getResults(device, command, parserResults, cmdStepsSize)
      log.info(s"Executor results ${processedResults.getClass.getName}")
      sendResult(processedResults)
  }

  def sendResultsIfNoPending(handlers : Map[ActorRef, Option[CollectionCommandResultMessage]]) : Unit = {

    // Only when every handler has reported is anything aggregated; a single empty slot keeps this
    // actor waiting.
    if (handlers.forall(_._2.nonEmpty)) {

      //got all results from handlers, time to aggregate
      val all: List[CollectionCommandResultMessage] = handlers.flatMap(_._2)(breakOut)

      // If any sub step succeeded, merge the successful results into a single aggregated result.
      // Otherwise use the first failure
      val successes = all.collect{case s : CollectionCommandSuccess => s}
      val failures = all.collect{ case f : CollectionCommandFailure => f}

      if (failures.nonEmpty) {
        log.info(s"Aggregating intermediate results for command:${command.meta.name}. The following failures were found ${failures.map(_.failure.information).mkString(";")} ")
      }

      val res = if(successes.nonEmpty) {
        // Successful results are merged pairwise, their tags or metrics joined and sizes summed,
        // e.g. sizes 100 and 250 give 350.
        successes.reduce((success, success1) =>
          (success.commandResult, success1.commandResult) match {
            case (res1: InterrogationCommandExecutionResult, res2: InterrogationCommandExecutionResult) =>
              CollectionCommandSuccess(device, command, InterrogationCommandExecutionResult(res1.tags ++ res2.tags, res1.size + res2.size))
            case (res1: MonitoringCommandExecutionResult, res2: MonitoringCommandExecutionResult) ⇒
              CollectionCommandSuccess(device, command, MonitoringCommandExecutionResult(res1.metrics ++ res2.metrics, res1.size + res2.size))
          })
      }
      else failures.head

      sendResult(res)
    }
    else {
      // Handler names are cut to 30 characters to keep the log line short.
      log.debug(s"Still waiting for response from ${handlers.filter(_._2.isEmpty).map(_._1.path.name.take(30)).mkString(",")} ")
    }
  }

  def sendResult(res: CollectionCommandResultMessage): Unit = {
    replyTo ! res
    // Stopping this actor also stops any child handlers still running.
    stop(self)
  }
}
