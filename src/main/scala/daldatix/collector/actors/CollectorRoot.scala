/*
 * Builds and supervises the collector's actor tree: a metrics reporter, an error handler, device
 * and credentials stores, a device container, a device registry, an interrogation test manager,
 * and a job manager run under a backoff supervisor. Children are created in dependency order,
 * because later ones receive references to earlier ones; for example, the registry gets the store,
 * credentials manager, reporter, error handler and container. The job executor links the job
 * manager to the registry and to the interrogation test manager. Three children are watched, and
 * losing any of them stops this root.
 */
package daldatix.collector.actors

import akka.actor.{OneForOneStrategy, Props, SupervisorStrategy, Terminated}
import akka.http.scaladsl.model.HttpResponse
import akka.pattern.{Backoff, BackoffSupervisor}
import akka.stream.ActorMaterializer
import com.daldatix.boot.config.Configuration
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import com.typesafe.scalalogging.StrictLogging
import daldatix.collector.actors.helper.JobExecutor
import daldatix.collector.actors.credentials.CredentialsManager
import daldatix.collector.actors.interrogation.InterrogationTestManager
import daldatix.collector.api.server.ServerApi
import daldatix.collector.device.CollectorDeviceStore
import daldatix.collector.knowledge.KnowledgeBase
import daldatix.collector.{CollectionProperties, CollectionPropertiesProtocol}
import daldatix.collector.recording.EncryptedSiftCommandRecorder
import org.slf4j.LoggerFactory

import scala.concurrent.duration._

/**
 * This is the supervisor of all things collector.
 */
class CollectorRoot(
                           collectorId:          String,
                           serverApi:            ServerApi[HttpResponse],
                           knowledgeBase:        KnowledgeBase,
                           knowledgeBasePath:    String,
                           collectionProperties: CollectionProperties,
                           configuration:        Configuration
)(
  implicit
  val materializer:  ActorMaterializer,
  val metricMeasurer: MetricMeasurer
) extends InstrumentedActor
  with StrictLogging
  with CollectionPropertiesProtocol {

  val reporter = context.actorOf(Reporter.props(collectorId, serverApi, configuration), "metrics-reporter")

  /**
   * The error handler is given the reporter, so the reporter must be created first.
   */
  val errorHandler = context.actorOf(CollectorErrorHandler.props(reporter), CollectorErrorHandler.name)

  val deviceStore = context.actorOf(CollectorDeviceStore.props, "devices-store")

  val credentialsManager = context.actorOf(CredentialsManager.props, "credentials-manager")

  /**
   * Every client built by this factory shares the one credentials manager, the same collection
   * properties and the same configuration.
   */
  val clientsFactory = new ClientActorsFactory(credentialsManager, collectionProperties, configuration)

  val commandsRecorder = new EncryptedSiftCommandRecorder(LoggerFactory.getLogger("commands_recording"))
  /**
   * Device actors built from these props all record commands through this single encrypted
   * recorder.
   */
  val actorFactory = new DeviceActorPropsFactory(knowledgeBase, clientsFactory, recorder = Some(commandsRecorder), configuration = configuration)

  val devicesContainer = context.actorOf(DevicesContainer.props(actorFactory), DevicesContainer.name)
  // Watching the container makes its termination arrive in receive as Terminated, which stops the
  // root.
  context.watch(devicesContainer)

  val deviceRegistryActor = context.actorOf(
    DeviceRegistryActor.props(deviceStore, credentialsManager, reporter, errorHandler, devicesContainer),
    DeviceRegistryActor.name
  )
  context.watch(deviceRegistryActor)

  val interrogationTestManager = context.actorOf(InterrogationTestManager.props(knowledgeBase, clientsFactory))

  val jobExecutor = new JobExecutor(deviceRegistryActor, interrogationTestManager)

  /**
   * This optional setting is passed unchanged to the job manager.
   */
  val allowedFailedHeartbeatRequestsCount = configuration.getOptional[Int]("collector.heartbeat.retries-count")
  /**
   * After each failure, the job manager is restarted with a delay that starts at 5 seconds and
   * doubles up to a cap of 1 minute (5, 10, 20, 40, 60 seconds). Each delay is lengthened by up to
   * 20 percent at random.
   */
  val jobManager = BackoffSupervisor.props(
    Backoff
      .onFailure(
        JobManager.props(collectorId, serverApi, jobExecutor, allowedFailedHeartbeatRequestsCount),
        "job-manager",
        5 seconds,
        1 minute,
        0.2
      )
      .withSupervisorStrategy(
        OneForOneStrategy() {
          // Any exception restarts the job manager after the backoff delay. (A Stop would end the
          // backoff supervisor too, and with it this root and all its device state.)
          case _ => SupervisorStrategy.Restart
        }
      )
  )

  val jobManagerSupervisor = context.actorOf(jobManager, "job-manager-supervisor")
  context.watch(jobManagerSupervisor)

  // format: OFF
  override def receive: Receive = {
    // Only the three watched children can raise Terminated here. Stopping self also stops every
    // child, so the whole tree goes down together.
    case Terminated(actor) =>
      logger.info(s"Actor $actor was terminated! restarting collector root")
      context.stop(self)
  }
  // format: ON
}

object CollectorRoot {
  val NAME = "collector-root"

  /**
   * The constructor is passed by name, so each time Akka creates the actor it builds a fresh
   * CollectorRoot with the same arguments and implicits.
   */
  def props(
             collectorId:          String,
             serverApi:            ServerApi[HttpResponse],
             knowledgeBase:        KnowledgeBase,
             knowledgeBasePath:    String,
             collectionProperties: CollectionProperties,
             configuration:        Configuration
  )(
             implicit
             materializer:  ActorMaterializer,
             metricMeasurer: MetricMeasurer
  ): Props = Props(
    new CollectorRoot(
      collectorId,
      serverApi,
      knowledgeBase,
      knowledgeBasePath,
      collectionProperties,
      configuration
    )
  )
}
