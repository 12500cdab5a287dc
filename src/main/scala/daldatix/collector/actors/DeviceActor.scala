/*
 * Drives one device through interrogation and then monitoring, as a set of receive functions that
 * the actor switches between with changeState. An InterrogateDevice request creates client actors
 * asynchronously and hands them to a child interrogator. On success the actor moves to
 * readyForMonitoring with a utilization checker built for the tagged device; on failure it goes
 * back to idle and reschedules the same request. RunMonitoringJobs then starts a child monitor,
 * which SuspendMonitoring and ResumeMonitoring replace with a resource-only or a full monitor.
 * Commands reported as oversized collect in two mutable sets that later interrogators and monitors
 * receive as immutable snapshots.
 */
package daldatix.collector.actors

import java.util.UUID

import akka.actor.{ActorKilledException, ActorRef, OneForOneStrategy, Props, SupervisorStrategy, Terminated}
import akka.stream.ActorMaterializer
import com.daldatix.boot.config.Configuration
import com.daldatix.collector.{DeviceInMonitoringSuspended, DeviceMonitoringResumed}
import com.daldatix.collector.taskmanager.{StartMonitoringTask, SuspendMonitoringTask}
import com.daldatix.device.DeviceInfo
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import com.daldatix.utils.actors.UnhandledMessageListener
import daldatix.collector.DeviceInterrogationFailure
import daldatix.collector.actors.Interrogator.{InterrogationCommandOverSized, InterrogatorFailedResult, InterrogatorSuccessResult}
import daldatix.collector.actors.Monitor.{MonitorCommandOverSized, ShutDown, StartMonitoring}
import daldatix.collector.actors.interrogation.{FullInterrogation, ReportCardBuilder}
import daldatix.collector.actors.messages._
import daldatix.collector.actors.utilization.ResourceUtilizationChecker.{ResumeMonitoring, SuspendMonitoring}
import daldatix.collector.actors.utilization.ResourceUtilizationCheckerBuilder
import daldatix.collector.clients.{ClientActors, CollectorClientActors}
import daldatix.collector.commands.GlobalVariablesNames
import daldatix.collector.knowledge.KnowledgeBase
import daldatix.collector.loggers.IndLoggers
import daldatix.collector.recording.CommandRecorder

import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration._
import scala.util.{Failure, Success}

/**
 * Factory to create [[DeviceActor]] props
 */
class DeviceActorPropsFactory(knowledgeBase: KnowledgeBase,
                              clientsFactory: ClientActorsFactory,
                              recorder: Option[CommandRecorder],
                              configuration: Configuration)(implicit materializer: ActorMaterializer, metricMeasurer: MetricMeasurer) {

  /**
   * Built once per factory, so every DeviceActor created by this factory shares the same checker
   * builder.
   */
  val utilizationCheckerBuilder = new ResourceUtilizationCheckerBuilder(configuration)

  /**
   * Each call returns fresh Props that carry the same shared knowledge base, clients factory,
   * recorder and configuration.
   */
  def create(deviceId: String): Props = DeviceActor.props(deviceId, knowledgeBase, clientsFactory, utilizationCheckerBuilder, recorder, configuration)
}

/**
 * Represents a single device, this actor will 'own' all components interrogating or monitoring this device
 *
 */
class DeviceActor(deviceId: String,
                  knowledgeBase: KnowledgeBase,
                  clientActorsFactory: ClientActorsFactory,
                  utilizationCheckerBuilder: ResourceUtilizationCheckerBuilder,
                  recorder: Option[CommandRecorder],
                  config: Configuration)(implicit val metricMeasurer: MetricMeasurer) extends InstrumentedActor with UnhandledMessageListener {

  import DeviceActor._

  /**
   * Keeps track of commands that should be excluded during interrogation stage
   */
  val excludeInterrogationCommands = mutable.Set[String]()

    /**
   * Keeps track of commands that should be excluded during monitoring stage
   */
  val excludeMonitoringCommands = mutable.Set[String]()
  
  /**
   * Delay before a failed interrogation's request is sent to self again from the interrogating
   * state.
   */
  val waitBeforeReInterrogate = config.getDuration(REINTERROGATION_WAIT_TIME_KEY)

  /**
   * Oversized-command exclusions are reported through this logger rather than the actor's own log.
   */
  val knowledgeLogger = IndLoggers.knowledgeLogger

  case object ClientTerminationTimeout

  /**
   * The clients made for a request, sent to self so the interrogator is started on this actor's
   * own thread. The sender is the request's requester.
   */
  case class ClientsCreated(request: InterrogateDevice, clients: ClientActors)

  /**
   * The percentage applies to the JVM's maximum heap in whole megabytes, with a floor of 1 MB. For
   * example, a 2048 MB heap at 5 percent gives 102.4 MB, and a 10 MB heap at 5 percent gives 0.5,
   * which is raised to 1.
   */
  def calculateMaxAllowedCommandSize(): Double = {
    val maxAllowedCommandSizeinPct = config.get[Double]("collector.knowledge-command.maximum-input-size-pct")
    val mb = 1024 * 1024
    // Integer division drops any partial megabyte before the percentage is applied.
    val maxMemoryMB = Runtime.getRuntime.maxMemory() / mb
    math.max((maxMemoryMB * maxAllowedCommandSizeinPct) / 100, 1)
  }

  /**
   * Computed once, when the actor is constructed, so later changes to heap size or configuration
   * are not seen by this instance.
   */
  val COMMAND_MAX_SIZE_ALLOWED_MB: Double = calculateMaxAllowedCommandSize()

  log.info(s"The maximum allowed input size per command is $COMMAND_MAX_SIZE_ALLOWED_MB MB for $deviceId ")

  /**
   * Future callbacks, such as the one from getClients, run on this dispatcher and not inside
   * message handling, so they may only message self or other actors.
   */
  implicit val ec: ExecutionContext = this.context.dispatcher

  override def preStart() = {
    super.preStart()
    // Names the initial state to match receive, which starts in idle.
    setStateName("idle")
  }

  /**
   * Starts with no clients, so the first InterrogateDevice takes the guarded client-creation path.
   */
  override def receive: Receive = idle(CollectorClientActors.empty())

  /**
   * Only ActorKilledException is matched and restarted, up to 10 times per minute. Any other child
   * failure falls outside the decider and escalates to this actor's parent.
   */
  override val supervisorStrategy: OneForOneStrategy = OneForOneStrategy(maxNrOfRetries = 10, withinTimeRange = 1 minute) {
    case e: ActorKilledException => {
      log.warning(s"SupervisorStrategy $e")
      SupervisorStrategy.Restart
    }
  }

  /**
   * Tells the monitoring state whether the running monitor is the full one or the resource-only
   * one.
   */
  sealed trait MonitoringStatus

  case object MonitoringActive extends MonitoringStatus

  case object MonitoringSuspended extends MonitoringStatus

  /**
   * The size is in bits and is truncated to whole megabytes before the comparison. With a 102.4 MB
   * limit, 900,000,000 bits is 107 MB and is flagged, while 860,000,000 bits is 102 MB and passes.
   */
  val overSizedCommandFilter: Long => Boolean = (size: Long) => SizeUtils.bitsToMegabyte(size) > COMMAND_MAX_SIZE_ALLOWED_MB

  def getClients(device: DeviceInfo): Future[ClientActors] = clientActorsFactory.create(device, context)(this.ec)
  /**
   * In the tag map, specialTags come after the IP tag, so a special tag with the same key
   * overrides the device address. The device's existing tags are replaced, not merged. The
   * interrogator receives a snapshot of the current interrogation exclusions.
   */
  def getInterrogator(device: DeviceInfo, specialTags: Map[String, String], clientActors: ClientActors) = {
    val initialTags = Map(GlobalVariablesNames.IP_ADDR_TAG -> device.ipAddress) ++ specialTags
    context.actorOf(Interrogator.props(FullInterrogation, device.copy(tags = initialTags), WorkersFactory.create(device, clientActors, recorder)(_), overSizedCommandFilter, excludeInterrogationCommands.toSet))
  }

  /**
   * Entered only from idle when a new request arrives while clients are still alive. The request
   * is replayed once every watched client has terminated.
   */
  def waitingForClientsTermination(clients: List[ActorRef], completeCommand: Any, origSender: ActorRef, deviceName: String = "", failResponse: Option[Any]): Receive = {
    case Terminated(client) => {
      // Removes every entry equal to the terminated client, so each Terminated message shrinks the
      // list.
      val remainingClients = clients.filterNot(_ == client)
      log.debug(s"${deviceName} clientActor terminated: ${client} , remaining: ${remainingClients}")
      if(remainingClients.isEmpty) {
        changeState(idle(CollectorClientActors.empty()), s"Idle (empty) device: ${deviceName}")
        log.debug(s"${deviceName}, all clients successfully terminated ")
        // Sends the saved request back with the original requester as sender, so idle handles it
        // as a fresh request with no clients.
        self.tell(completeCommand, origSender)
      } else {
        changeState(waitingForClientsTermination(remainingClients, completeCommand, origSender, deviceName, failResponse), s"waitingForClientsTermination(inner) device: ${deviceName}")
      }
    }
    // Sends the failure to the requester but leaves the state unchanged, so clients that terminate
    // later can still complete the wait and replay the request.
    case ClientTerminationTimeout => {
      log.error(s"Failed to terminate clients, remaining: ${clients.mkString(";")}")
      failResponse.foreach(origSender ! _)
    }
  }

  /**
   * When we are in this state we are just waiting to be told what to do.
   */
  def idle(activeClients: ClientActors): Receive = {
    // The guard sends requests that arrive while clients are still active to the case further
    // down, which stops those clients first.
    case req@InterrogateDevice(device, specialTags) if activeClients.isEmpty => {
      // Captured before the asynchronous call, because sender() is no longer valid once the future
      // completes.
      val replyTo = this.sender()
      if (!knowledgeBase.ready) {
        log.warning(s"Collector is not ready to interrogate device ${device.fullName}, Cause: commands not found in knowledge base. retry within 5 seconds.")
        // The retry keeps the requester as sender, so the eventual reply still reaches them.
        this.context.system.scheduler.scheduleOnce(5 second, self, req)(this.ec, replyTo)
      } else {
        getClients(device) onComplete {
          case Success(clients) => self.tell(ClientsCreated(req, clients), replyTo)
          // An IllegalStateException is only logged, and the requester gets no reply for this
          // request.
          case Failure(e: IllegalStateException) => log.debug(s"Failure while getting Interrogate device ${device.fullName}", e)
          case Failure(e) => {
            log.error(s"Failed to create Interrogator for device: ${device.fullName}, reason: ${e.getMessage} ", e)
            // The report card has empty success and failure lists, because no command was run.
            val fail = InterrogationFailure(ReportCardBuilder.build(device, List(), List()), DeviceInterrogationFailure(device, Option(e)))
            replyTo ! fail
          }
        }
      }
    }

    // The sender here is the requester that was set when ClientsCreated was sent to self.
    case ClientsCreated(req@InterrogateDevice(device, specialTags), clients) => {
      val interrogator = getInterrogator(device, specialTags, clients)
      changeState(interrogating(req, clients, interrogator, this.sender()), s"Interrogating device: ${device.fullName}")
      // The interrogator receives the knowledge base's commands as they stand at this moment.
      interrogator ! Interrogator.StartInterrogation(knowledgeBase.getCommands())
      log.debug(s"Interrogator Successfully created for device: ${device.fullName}")
    }

    case iReq@InterrogateDevice(_device, _) => {
      log.debug(s"Received interrogation request for device ${_device.fullName}")
      val replyTo = this.sender()
      // Each client is watched before stopAll, so its stop arrives as a Terminated message that
      // waitingForClientsTermination counts.
      val clients: List[ActorRef] = activeClients.getClients()
      clients.foreach( client => {
        context.watch(client)
      })
      activeClients.stopAll()(context)
      
      val fail = InterrogationFailure(ReportCardBuilder.build(_device, List(), List()), DeviceInterrogationFailure(_device))
      changeState(waitingForClientsTermination(clients,iReq,replyTo, _device.fullName, Option(fail)), s"waitingForClientsTermination:${_device.fullName}")
      log.debug(s"Waiting for client termination, device: ${_device.fullName}")
      // Waits at most 5 seconds for every client to terminate before the prepared failure is sent.
      context.system.scheduler.scheduleOnce(5 seconds, self, ClientTerminationTimeout)
    }
  }

  def interrogating(request: InterrogateDevice, activeClients: ClientActors, interrogator: ActorRef, replyTo: ActorRef): Receive = {
    // Reports the result with the interrogator's tags applied to the device. It keeps the clients
    // for monitoring and stops the finished interrogator.
    case InterrogatorSuccessResult(tags, successes, failures) => {
      val updatedDevice = request.device.copy(tags = tags)
      replyTo ! InterrogationSuccess(ReportCardBuilder.build(updatedDevice, successes, failures))
      changeState(readyForMonitoring(activeClients, utilizationCheckerBuilder.build(updatedDevice, self, context)), s"ReadyForMonitoring device ${request.device.fullName}")
      context.stop(interrogator)
      val throughput = metricMeasurer.getMeter("com.daldatix.collector.interrogation_success_throughput")
      throughput.mark()
    }
    // The clients are kept in idle. When the scheduled retry arrives, it goes through idle's
    // stop-and-wait path if those clients are not empty.
    case InterrogatorFailedResult(tags, successes, failures, t) => {
      log.warning(s"Interrogation failed reason: ${t.information}, success: $successes, failures: $failures")
      log.info(s"Retrying interrogate device ${request.device.fullName} in ${waitBeforeReInterrogate.toSeconds} seconds...")
      replyTo ! InterrogationFailure(ReportCardBuilder.build(request.device.copy(tags = tags), successes, failures), t)
      changeState(idle(activeClients), s"idle: from failure device: ${request.device.fullName}")
      this.context.system.scheduler.scheduleOnce(waitBeforeReInterrogate, self, request)(this.ec, replyTo)
      context.stop(interrogator)
      val throughput = metricMeasurer.getMeter("com.daldatix.collector.interrogation_failed_throughput")
      throughput.mark()
    }
    // a new interrogation request stops the current interrogator and is handled again from idle
    case req@InterrogateDevice(_,_) => {
      context.stop(interrogator)
      changeState(idle(activeClients), s"idle")
      // forward keeps the original sender, so the new request's requester receives the replies.
      self forward req
    } 
    // The command is excluded only from interrogators created later, because the running
    // interrogator already holds its own snapshot of the set.
    case InterrogationCommandOverSized(deviceName, commandName, commandSize) => {
      knowledgeLogger.error(s"Exclude interrogation command '${commandName}' from device ${deviceName} since it's input is ${SizeUtils.bitsToMegabyte(commandSize)} MB which is grater than ${COMMAND_MAX_SIZE_ALLOWED_MB} MB")
      excludeInterrogationCommands += commandName
      val oversized = metricMeasurer.getCounter("com.daldatix.collector.interrogation_command_oversized")
      oversized.increment()
    }
  }

  /**
   * Only RunMonitoringJobs is handled here. Any other message is left unhandled until monitoring
   * starts.
   */
  def readyForMonitoring(activeClients: ClientActors, utilizationChecker: Option[ActorRef]): Receive = {
    case RunMonitoringJobs(device) => {
      // This requester becomes the replyTo that every monitor and every suspend or resume notice
      // reports to from now on.
      val replyTo = this.sender()
      val monitor = getMonitorRef(activeClients, device, utilizationChecker, replyTo)
      monitor ! StartMonitoring
      changeState(monitoring(device, utilizationChecker, activeClients, monitor, replyTo), s"Monitoring device: ${device.fullName}")
    }

  }

  /**
   * The state defaults to MonitoringActive, so the first entry from readyForMonitoring runs the
   * full monitor.
   */
  def monitoring(device: DeviceInfo,
                 utilizationChecker: Option[ActorRef],
                 activeClients: ClientActors,
                 monitor: ActorRef,
                 replyTo: ActorRef,
                 state: MonitoringStatus = MonitoringActive): Receive = {
    case SuspendMonitoring(reasons) => {

      // Only an active monitor is replaced. A repeated suspend just acknowledges the sender again,
      // so duplicate requests are harmless.
      if (state == MonitoringActive) {
        log.info(s"MONITORING SUSPENDED for device ${device.fullName}")
        log.debug(s"Reasons: $reasons")
        monitor ! ShutDown
        this.sender() ! DeviceInMonitoringSuspended(device, reasons)
        // The change is reported to the server through the registry.
        replyTo ! DeviceInMonitoringSuspended(device, reasons)

        // The isResource flag selects only resource-monitoring commands, so utilization keeps
        // being measured while other collection is paused.
        val resourceMonitor = getMonitorRef(activeClients, device, utilizationChecker, replyTo, true)
        resourceMonitor ! StartMonitoring //this will start only the resource monitor
        changeState(monitoring(device, utilizationChecker, activeClients, resourceMonitor, replyTo, MonitoringSuspended), s"Monitoring->SuspendMonitoring device: ${device.fullName}")
      } else {
        log.warning(s"Request to suspend monitoring for device: ${device.fullName} but monitoring already suspended")
        this.sender() ! DeviceInMonitoringSuspended(device, reasons)
      }
    }

    case ResumeMonitoring => {

      // Only a suspended state is switched back. When monitoring is already active, the sender
      // gets an acknowledgement and the monitor keeps running.
      if (state == MonitoringSuspended) {
        findTimer(s"suspend-${device.fullName}").stop()
        log.info(s"Resume monitoring device ${device.fullName}")
        monitor ! ShutDown
        this.sender() ! DeviceMonitoringResumed(device)
        replyTo ! DeviceMonitoringResumed(device)

        // A full monitor is built again, so it picks up any monitoring exclusions recorded since
        // the last monitor was created.
        val resumedMonitor = getMonitorRef(activeClients, device, utilizationChecker, replyTo)
        resumedMonitor ! StartMonitoring
        changeState(monitoring(device, utilizationChecker, activeClients, resumedMonitor, replyTo, MonitoringActive), s"Monitoring->ResumeMonitoring device: ${device.fullName}")
      } else {
        log.warning(s"Request to resume monitoring for device: ${device.fullName} but monitoring is already active")
        this.sender() ! DeviceMonitoringResumed(device)
      }
    }
    
    // Tasks from the server: the task's requester gets the suspend or resume acknowledgement. A
    // suspension with a duration is resumed after it, as if by the utilization checker.
    case SuspendMonitoringTask(_, duration, _, _) =>
      // The suspend is forwarded, so the task's requester receives the acknowledgement.
      self forward SuspendMonitoring(Set())
      // The scheduled resume uses the utilization checker as sender, or no sender when there is no
      // checker, so that party receives the resume acknowledgement.
      duration.foreach(context.system.scheduler.scheduleOnce(_, self, ResumeMonitoring)(ec, utilizationChecker.getOrElse(ActorRef.noSender)))
    case _: StartMonitoringTask => self forward ResumeMonitoring

    case MonitorCommandOverSized(deviceName, commandName, commandSize) => {
      knowledgeLogger.error(s"Exclude monitoring command '${commandName}' from device ${deviceName} since it's input is ${SizeUtils.bitsToMegabyte(commandSize)} which is grater than ${COMMAND_MAX_SIZE_ALLOWED_MB} MB")
      // Takes effect at the next monitor replacement, either a suspend or a resume, because
      // getMonitorRef copies the set at creation.
      excludeMonitoringCommands += commandName
      val oversized = metricMeasurer.getCounter("com.daldatix.collector.monitor_command_oversized")
      oversized.increment()
    }
  }

  private def getMonitorRef(clients: ClientActors, device: DeviceInfo, checker: Option[ActorRef], replyTo: ActorRef, isResource: Boolean = false): ActorRef = {
    // The commands come from the knowledge base, filtered by the device's current tags and by
    // whether only resource commands are wanted.
    val commands = knowledgeBase.getCommands().getMonitoring(device.tags, isResource)
    context.actorOf(Monitor.props(device, clients, replyTo, self, recorder, commands, checker, overSizedCommandFilter, excludeMonitoringCommands.toSet), Monitor.name(device.deviceId))
  }
}


object DeviceActor {
  val namePrefix: String = "device-actor"

  /**
   * The configuration key for the delay before a failed interrogation is retried.
   */
  val REINTERROGATION_WAIT_TIME_KEY = "collector.actors.collection-command-actor.time-wait-before-try-interrogate-again"

  def props(deviceId: String,
            knowledgeBase: KnowledgeBase,
            clientActorsFactory: ClientActorsFactory,
            utilizationCheckerBuilder: ResourceUtilizationCheckerBuilder,
            recorder: Option[CommandRecorder],
            config: Configuration)(implicit metricMeasurer: MetricMeasurer): Props = {
    // The by-name constructor lets Akka create a new DeviceActor each time it starts or restarts
    // the actor from these Props.
    Props(new DeviceActor(deviceId, knowledgeBase, clientActorsFactory, utilizationCheckerBuilder, recorder, config))
  }
}

object WorkersFactory {
  /**
   * The parent parameter is in a separate parameter list so that the device actor can pass this as
   * a partial function, and the caller decides which ActorRefFactory creates each CommandActor.
   */
  def create(device: DeviceInfo, clients: ClientActors, recorder: Option[CommandRecorder])(parent: akka.actor.ActorRefFactory)(implicit metricMeasurer: MetricMeasurer): ActorRef = {
    // parentheses in the device full name are replaced with '-' in the actor name
    val formattedIdentifier = s"CommandActor-${device.fullName}-${UUID.randomUUID().toString}".replaceAll("\\(|\\)", "-")
    // The random UUID keeps each name unique under one parent. A device named dev(a) gives
    // CommandActor-dev-a--followed by the UUID.
    parent.actorOf(CommandActor.props(clients, recorder), formattedIdentifier)
  }
}

object SizeUtils {
  /**
   * The number of bits in one megabyte: 1024 × 1024 × 8 = 8,388,608.
   */
  val BITS_TO_MEGABYTE = 1024 * 1024 * 8

  /**
   * Integer division truncates, so any input under 8,388,608 bits counts as 0 MB.
   */
  def bitsToMegabyte(size: Long): Long =
    size / BITS_TO_MEGABYTE
}
