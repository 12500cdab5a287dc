package daldatix.collector.actors

import akka.actor._
import akka.pattern.AskTimeoutException
import com.daldatix.device.DeviceInfo
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import com.daldatix.utils.actors.UnhandledMessageListener
import daldatix.collector.DeviceInterrogationFailure
import daldatix.collector.actors.CommandActor.ExecuteCommand
import daldatix.collector.actors.Interrogator._
import daldatix.collector.actors.interrogation.{InterrogationFailure, InterrogationStrategy, InterrogationSuccess}
import daldatix.collector.actors.messages.{CollectionCommandFailure, CollectionCommandSuccess}
import daldatix.collector.commands.CollectorCommand
import daldatix.collector.commands.execution.InterrogationCommandExecutionResult
import daldatix.collector.knowledge._

import scala.concurrent.ExecutionContext
import scala.util.Try

/**
  * Companion object to [[Interrogator]]
  */
object Interrogator {

  /**
    * Return Props required for [[Interrogator]] creation
    *
    * @param strategy strategy for action to take during interrogation, and the state of the device
    * @param device the device being interrogated
    * @param workersBuilder builder for worker actors used to run commands during interrogation
    * @param overSizedCommandFilter filter used to filter out oversized command
    * @param excludedCommandNames Names of commands to exclude (that have been identified as too big earlier)
    * @param metricMeasurer needed for instrumentation
    * @return Props required for [[Interrogator]] creation
    */
  def props(strategy: InterrogationStrategy,
            device: DeviceInfo,
            workersBuilder: (ActorRefFactory => ActorRef),
            overSizedCommandFilter: Long => Boolean,
            excludedCommandNames:Set[String] )(implicit metricMeasurer: MetricMeasurer): Props = {
    Props(new Interrogator(strategy, device, workersBuilder, overSizedCommandFilter,excludedCommandNames))
  }

  /**
    * Message signaling to start the interrogation process
    *
    * @param commands commands
    */
  case class StartInterrogation(commands: CollectorCommands)

  /**
    * A trait that represents the interrogator result
    */
  sealed trait InterrogatorResult {
    val successes: Seq[CollectionCommandSuccess]
    val failures: Seq[CollectionCommandFailure]
  }

  /**
    * A failed [[InterrogatorResult]]
 *
    * @param tags the interrogated device's tags
    * @param successes commands which succeeded
    * @param failures commands which failed
    * @param t the error which caused failure
    */
  case class InterrogatorFailedResult(tags: Map[String, String], successes: List[CollectionCommandSuccess], failures: List[CollectionCommandFailure], t: DeviceInterrogationFailure) extends InterrogatorResult

  /**
    * A successful [[InterrogatorResult]]
 *
    * @param tags the interrogated device's tags
    * @param successes commands which succeeded
    * @param failures commands which failed
    */
  case class InterrogatorSuccessResult(tags: Map[String, String], successes: List[CollectionCommandSuccess], failures: List[CollectionCommandFailure]) extends InterrogatorResult

  /**
    * Message signaling that command is too big
    *
    * @param commandName the name of the command which was too big
    * @param commandSize the size of the oversized command
    */
  case class InterrogationCommandOverSized(deviceName:String, commandName: String, commandSize: Long)

}

/**
  * An actor used during interrogation process
  *
  * @param strategy strategy for action to take during interrogation, and the state of the device
  * @param device the device being interrogated
  * @param workersBuilder builder for worker actors used to run commands during interrogation
  * @param overSizedCommandFilter filter used to filter out oversized command
  * @param initExcludedCommandNames Names of commands to exclude (that have been identified as too big earlier)
  * @param metricMeasurer needed for instrumentation
  */
class Interrogator(strategy: InterrogationStrategy,
                   device: DeviceInfo,
                   workersBuilder: (ActorRefFactory => ActorRef),
                   overSizedCommandFilter: Long => Boolean,
                   initExcludedCommandNames:Set[String]
                  )(implicit val metricMeasurer: MetricMeasurer) extends InstrumentedActor with UnhandledMessageListener with CommandManager[CollectorCommand] {

  implicit val ec: ExecutionContext = context.dispatcher
  val maxWorkers = 4
  var interrogatedDevice = device
  var successes = List[CollectionCommandSuccess]()
  var failures = List[CollectionCommandFailure]()
  /**
   * A mutable copy, so names added during this run do not change the set the caller passed in.
   */
  val excludedCommandNames = collection.mutable.Set[String]() ++ initExcludedCommandNames

  override def preStart(): Unit = {
    super.preStart()
    setStateName("idle")
  }

  override def receive: Receive = idle

  /**
    * idle state behaviour
    *
    * @return Receive function
    */
  def idle: Receive = {
    case StartInterrogation(allCommands) => {
      // A throw inside recover is caught by Try and becomes a Failure again, so getOrElse still
      // yields an empty set. A knowledge lookup error is therefore logged here and then reported
      // like "no commands" below, not thrown out of the actor.
      val commands = Try(getCommandsByTags(allCommands, device.tags)).recover {
        case t: Throwable =>
          log.error(s"Failed getting commands for device: ${device.fullName} reason: ${t.getMessage} .", t)
          throw t
      }.getOrElse(Set.empty)

      if(commands.nonEmpty) {
        log.info(s"Interrogation Start interrogating device ${device.fullName} with ${commands.size} commands")
        offerCommands(commands)
        // Worker count is the smaller of the queued command count and maxWorkers. Each worker is
        // offered at most one command up front, and the rest are sent one at a time as results
        // arrive.
        val workers: List[ActorRef] = List.fill(Math.min(getItems.size, maxWorkers))(workersBuilder(context))
        workers.foreach { worker =>
          getNextAndMonitor.foreach { cmd =>
            val exec = ExecuteCommand(cmd, device)
            log.info(s"Interrogation sending command to worker $exec")
            worker ! exec
          }
        }
        // sender is bound now as the consumer, because sender changes with every later message
        // this actor handles.
        changeState(interrogating(allCommands, sender, workers), "interrogating")
      }
      else {
        log.warning(s"Interrogation Failed no commands for device ${device.fullName}")
        val knowledgeError = new RuntimeException(s"Knowledge does not contain any commands for device ${device.fullName}")
        // With no matching commands, the consumer gets a failed result at once and the actor stays
        // idle with no workers started.
        sender ! InterrogatorFailedResult(device.tags, List(), List(), new DeviceInterrogationFailure(device, Some(knowledgeError)))
      }
    }
  }

  /**
    * interrogating state behaviour
    *
    * @param allCommands the full command set
    * @param consumer the actor ref that sent the [[StartInterrogation]] message
    * @param workers worker actors used to run commands during interrogation
    * @return Receive function
    */
  def interrogating(allCommands: CollectorCommands, consumer: ActorRef, workers: List[ActorRef]): Receive = {
    case commandResult: daldatix.collector.actors.messages.CollectionCommandResultMessage => {
      //don't chage it , it can change during runtime
      val origSender = sender
      // A fresh worker is built when a next command is sent. It takes over that command, replacing
      // the worker that replied.
      lazy val worker = workersBuilder(context)
      unMonitor(commandResult.command)
      log.info(s"Interrogation command completed ${commandResult.command.meta.name}. waiting for:${getMonitoredCommands.size} ," +
        s" success:${successes.size}, failed:${failures.size}, remaining: ${getItems.size}")
      commandResult match {
        case success@CollectionCommandSuccess(_, command, result) if result.isInstanceOf[InterrogationCommandExecutionResult] => {
          val InterrogationCommandExecutionResult(tags, size) = result.asInstanceOf[InterrogationCommandExecutionResult]

          if (overSizedCommandFilter(size)) {
            // The name is added before commands are offered again below, so getCommandsByTags
            // already filters this oversized command out of that offer.
            excludedCommandNames += command.meta.name
            consumer ! InterrogationCommandOverSized(device.name, command.meta.name, size)
          }

          // ++ is right-biased, so a tag found by this command overwrites an existing tag with the
          // same key.
          interrogatedDevice = interrogatedDevice.copy(tags = interrogatedDevice.tags ++ tags)
          // Commands are re-selected from the full set using the tags accumulated so far, so a
          // newly discovered tag can unlock further interrogation commands.
          offerCommands(getCommandsByTags(allCommands, interrogatedDevice.tags))
          successes = success :: successes
        }
        case failure: CollectionCommandFailure => {
          log.warning(s"Got Failure result on device: ${device.fullName} command: ${failure.command.meta.name}, ${failure.failure}")
          failures = failure :: failures
        }
      }

      // Done only when nothing is queued and no command is still in flight. Until then each result
      // sends on at most one further command.
      if (isCommandsQueueEmpty && monitoredIsEmpty) {
        handleInterrogationResults(strategy, interrogatedDevice, successes, failures) match {
          case success: InterrogatorSuccessResult =>
            log.info(s"Interrogation SUCCESS ! for device: ${device.fullName}")
            consumer ! success
          case failed: InterrogatorFailedResult =>
            log.info(s"Interrogation FAILURE ! for device: ${device.fullName}")
            consumer ! failed
        }
        changeState(idle, "idle")
      }
      else {
        // Later commands carry the device with the accumulated tags, while the first batch used
        // the original device.
        val nextCommand = getNextAndMonitor.map(cmd => ExecuteCommand(cmd, interrogatedDevice))
        log.info(s"Interrogation command: $nextCommand")
        nextCommand.foreach { exec =>
          log.info(s"Interrogation sending command to worker $exec")
          worker ! exec
        }
        changeState(interrogating(allCommands, consumer, nextCommand.map(_ => worker).toList ++ workers.filter(_ != origSender)), "interrogating")
      }
      // The worker that replied is stopped, so each worker ends up running only one command.
      origSender ! PoisonPill
    }
  }

  /**
    * handle successes and failures
    *
    * @param strategy strategy for action to take during interrogation, and the state of the device
    * @param device the device being interrogated
    * @param successes the successes which occurred during interrogation
    * @param failures the failures which occurred during interrogation
    * @return [[InterrogatorSuccessResult]] if the strategy verification succeeded, else [[InterrogatorFailedResult]]
    */
  def handleInterrogationResults(strategy: InterrogationStrategy, device: DeviceInfo, successes: List[CollectionCommandSuccess], failures: List[CollectionCommandFailure]): InterrogatorResult = {
    // The outcome depends only on the strategy's view of the final tags. Command failures are
    // passed along but do not decide success themselves.
    strategy.isSuccess(device.tags) match {
      case InterrogationSuccess =>
        log.info(s"Interrogation success for device ${device.fullName}")
        log.info(s"Interrogation Tags found for device ${device.fullName}: ${device.tags.mkString(", ")}")
        InterrogatorSuccessResult(device.tags, successes, failures)
      case InterrogationFailure(reason) => {
        reason match {
          // Timeouts are logged at info level, and any other reason at error level.
          case exi: AskTimeoutException => log.info(s"Interrogation timeout for device ${device.fullName}", exi)
          case e: Throwable => log.error(e, s"Interrogation failed for device ${device.fullName}")
        }
        InterrogatorFailedResult(device.tags, successes, failures, new DeviceInterrogationFailure(device, Some(reason)))
      }
    }
  }

  private def getCommandsByTags(allCommands: CollectorCommands, tags: Map[String, String]): Set[CollectorCommand] = {
    // Exclusion is by command name. It covers both the names passed in at creation and those added
    // when a result exceeds the size filter.
    allCommands.getInterrogation(tags).filter(cmd => !excludedCommandNames.contains(cmd.meta.name))
  }
}
