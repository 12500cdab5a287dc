/*
 * Routes device, monitoring and credential tasks for a collector, and routes the results that come
 * back from devices. Each task first asks the device store or the credentials manager, and the
 * answer's handler passes work on to the devices container, the reporter or the error handler, or
 * replies to the requester. Interrogation and data-collection results go to the reporter, and
 * monitoring-command failures go to the error handler. A credential change that is accepted
 * triggers re-interrogation of every stored device, or only of devices in the subnets the change
 * names. The actor holds no mutable state, so its future callbacks only send messages and read
 * values captured when the message arrived.
 */
package daldatix.collector.actors

import java.util.NoSuchElementException
import java.util.concurrent.TimeUnit

import akka.actor.{ ActorLogging, ActorRef, Props, Status }
import akka.pattern.ask
import akka.util.Timeout
import com.daldatix.collector.{ ChangeMonitoringStatus, InterrogationReportCard }
import com.daldatix.collector.clients.{ ApiKey, Credentials }
import com.daldatix.collector.taskmanager.{ AddDeviceTask, PlaceCredentialSetsTask, RemoveCredentialSetTask, RemoveDeviceTask, ResumeMonitoringTask, StartMonitoringTask, StopMonitoringTask, SuspendMonitoringTask, UpdateCredentialSetTask }
import daldatix.collector.device.CollectorDeviceStore.{ FindDevice, RemoveDevice, UpsertDevice }
import com.daldatix.dataobjects.net.Subnet
import com.daldatix.device.DeviceInfo
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import com.daldatix.metrics.Metric
import daldatix.collector.{ CommandFailure, DeviceInterrogationFailure }
import daldatix.collector.actors.credentials.messages._
import daldatix.collector.actors.helper.AskWrapper.askFor
import daldatix.collector.actors.messages._
import daldatix.collector.commands.CollectorMonitoringCommand
import daldatix.collector.commands.GlobalVariablesNames.API_KEY_TAG
import daldatix.collector.commands.execution.MonitoringCommandExecutionResult
import daldatix.collector.device.CollectorDeviceStore

import scala.concurrent.ExecutionContext
import scala.concurrent.duration.FiniteDuration

/**
 * This actor should be a one stop shop for queries about what's going on with the devices
 * known to this collector.
 */
class DeviceRegistryActor(
    deviceStore: ActorRef,
    credentialsManager: ActorRef,
    reporter: ActorRef,
    errorHandler: ActorRef,
    devicesContainer: ActorRef)(override implicit val metricMeasurer: MetricMeasurer) extends InstrumentedActor
  with ActorLogging {

  /**
   * Every `?` in this actor fails with an AskTimeoutException if no answer arrives within 5
   * seconds, and that failure goes to the caller's failure handler.
   */
  implicit val askTimeout = Timeout(5, TimeUnit.SECONDS)
  /**
   * Future callbacks run on the dispatcher, outside the actor's message processing, which is why
   * each handler receives the requester as a value instead of calling sender() later.
   */
  implicit val ec: ExecutionContext = context.dispatcher

  /**
   * sender() is read here, while the message is still current, and passed on, because the handlers
   * reply from future callbacks where sender() could refer to a later message.
   */
  override def receive: Receive = {
    case AddDeviceTask(deviceInfo, _, _)            => addDevice(deviceInfo, sender())
    case RemoveDeviceTask(deviceInfo, _, _)         => removeDevice(deviceInfo, sender())
    case t: PlaceCredentialSetsTask                 => placeCredentialsSets(t, sender())
    case t: UpdateCredentialSetTask                 => updateCredentialsSet(t, sender())
    case t: RemoveCredentialSetTask                 => removeCredentialsSet(t, sender())
    case StartMonitoringTask(deviceInfo, _, _)      => startMonitorDevice(deviceInfo, sender())
    // A suspended device resumes as it starts: its full monitoring runs again.
    case ResumeMonitoringTask(deviceInfo, _, _)     => startMonitorDevice(deviceInfo, sender())
    case SuspendMonitoringTask(deviceInfo, d, _, _) => suspendDeviceMonitoring(deviceInfo, d, sender())
    case StopMonitoringTask(deviceInfo, _, _)       => stopMonitorDevice(deviceInfo, sender())

    case InterrogationSuccess(reportCard)                                   => onSuccessfulInterrogation(reportCard)
    case InterrogationFailure(reportCard, failure)    => onInterrogationFailure(reportCard, failure)
    // Matches only a monitoring command whose result carries at least one metric; a success with
    // no metrics, or of another command or result type, matches no case here.
    case CollectionCommandSuccess(device, command: CollectorMonitoringCommand, result: MonitoringCommandExecutionResult) if result.metrics.nonEmpty =>
      onDataCollectionSuccess(device, result.metrics, command.meta.interval)
    case CollectionCommandFailure(device, _, failure)          => onDataCollectionFailure(device, failure)
    // forward keeps the original sender, so the reporter can answer the requester directly.
    case csf: ChangeMonitoringStatus => reporter forward csf
  }

  private def addDevice(device: DeviceInfo, replyTo: ActorRef): Unit = {
    // The upsert starts only after the credentials lookup succeeds. A failed or timed-out lookup
    // skips it and fails the combined future, so a device is stored only when it is answered as
    // added, and adding it again is a new add.
    val eventualResponse = for {
      credentialsResponse <- (credentialsManager ? GetCredentialsForDevice(device.ipAddress)).mapTo[CredentialsStoreResponse]
      storeResponse <- (deviceStore ? UpsertDevice(device)).mapTo[CollectorDeviceStore.StoreResponse]
    } yield (storeResponse, credentialsResponse)

    // Any other pair of answers, such as DeviceAdded with a credentials response not listed,
    // raises a MatchError that fails the future and reaches the failure handler below.
    eventualResponse map {
      case (CollectorDeviceStore.DeviceAdded(_), CredentialsList(credentials)) =>
        log.info(s"Adding new device (${device.fullName}): Interrogation Request was sent.")
        replyTo ! DeviceAdded(device)
        // The interrogation carries only the special-credentials map, which is empty unless the
        // credentials list contains an ApiKey.
        devicesContainer ! InterrogateDevice(device, specialCredentials(credentials))
      case (CollectorDeviceStore.DeviceAdded(_), CredentialsNotFound) =>
        log.info(s"Adding new device (${device.fullName}): Interrogation Request skipped - Credentials are missing.")
        replyTo ! DeviceAdded(device)
      // An upsert that only updates an existing device still reports success but starts no
      // interrogation.
      case (CollectorDeviceStore.DeviceUpdated(_), _) =>
        log.info(s"Adding new device: Device ${device.fullName} is already exist. nothing has changed.")
        replyTo ! DeviceAdded(device)
    } onFailure {
      case failure: Throwable => replyTo ! DeviceAddingFailed(device.deviceId, Some(failure))
    }
  }

  private def removeDevice(device: DeviceInfo, replyTo: ActorRef): Unit = {
    // The store removes the record first; monitoring is stopped only after the removal is
    // confirmed.
    askDeviceStore(RemoveDevice(device.deviceId)) {
      case CollectorDeviceStore.DeviceRemoved(_) =>
        log.info(s"Device (${device.fullName}) was removed.")
        replyTo ! DeviceRemoved(device.deviceId)
        devicesContainer ! StopMonitoringTask(device)
      case CollectorDeviceStore.NotFound(_) =>
        log.warning(s"Tried to remove non existing device: ${device.fullName}")
        // An unknown device raises instead of replying with a success, so the requester never
        // receives DeviceRemoved for it.
        throw new NoSuchElementException(s"Remove device - Device ${device.deviceId} does not exist")
    } {
      case failure: Throwable => replyTo ! DeviceRemovingFailed(device.deviceId, Some(failure))
    }
  }

  private def placeCredentialsSets(credentialsTask: PlaceCredentialSetsTask,replyTo: ActorRef): Unit = {
    val credentialsSet = credentialsTask.credentialsData
    val credentialsTimestamp = credentialsTask.timestamp
    log.info(s"Placing credentials sets:= ${credentialsSet.map(_.name)}, Revision:= $credentialsTimestamp")
    // The credentials manager compares the sent timestamp with its current revision and answers
    // either placed with the new revision or ignored with the revision it keeps.
    askCredentialsStore(PlaceCredentialsSets(credentialsSet, credentialsTimestamp)) {
      case CredentialsPlaced(newRevision) =>
        log.info(s"Placed credentials to new revision(timestamp):= $newRevision")
        replyTo ! CredentialsSetsUpdated(newRevision)
        // A full placement can change the credentials of any device, so every stored device is
        // re-interrogated, with no subnet filter.
        reinterrogateDevices(None)
      case CredentialsIgnored(newRevision) =>
        log.info(s"Skipped credentials placing, current revision(timestamp):= $newRevision, sent revision(timestamp):= $credentialsTimestamp")
        replyTo ! CredentialsSetsIgnored(newRevision, credentialsTimestamp)
    } {
      case error: Throwable => replyTo ! CredentialsSetsUpdateFailed(credentialsTimestamp, Some(error))
    }
  }

  private def updateCredentialsSet(credentialsTask: UpdateCredentialSetTask, replyTo: ActorRef): Unit = {
    val credentialsSet = credentialsTask.credentialsData
    val credentialsTimestamp = credentialsTask.timestamp
    log.info(s"Updating credentials, Sets:= ${credentialsSet.name}, Revision:= $credentialsTimestamp")
    askCredentialsStore(UpdateCredentialsSet(credentialsSet, credentialsTimestamp)) {
      // The answer lists the subnets the changed set covers, and only devices inside them are
      // re-interrogated.
      case CredentialsSetUpdated(newRevision, subnets) =>
        log.info(s"Updated credentials to new revision(timestamp):= $newRevision")
        replyTo ! CredentialsSetsUpdated(newRevision)
        reinterrogateDevices(Some(subnets))
      case CredentialsIgnored(currentRevision) =>
        log.info(s"Skipped credentials update, current revision(timestamp):= $currentRevision, sent revision(timestamp):= $credentialsTimestamp")
        replyTo ! CredentialsSetsIgnored(currentRevision, credentialsTimestamp)
    } {
      case error: Throwable => replyTo ! CredentialsSetsUpdateFailed(credentialsTimestamp, Some(error))
    }
  }

  private def removeCredentialsSet(credentialsTask: RemoveCredentialSetTask, replyTo: ActorRef): Unit = {
    val credentialsSetId = credentialsTask.credentialsId
    val credentialsTimestamp = credentialsTask.timestamp
    log.info(s"Removing credentials set ID:= $credentialsSetId, Revision:= $credentialsTimestamp")
    askCredentialsStore(RemoveCredentialsSet(credentialsSetId, credentialsTimestamp)) {
      // As with an update, the removed set's subnets limit re-interrogation to the devices that
      // used it.
      case CredentialsSetRemoved(newRevision, subnets) =>
        log.info(s"Removed credentials - revision(timestamp):= $newRevision")
        replyTo ! CredentialsSetsRemoved(newRevision)
        reinterrogateDevices(Some(subnets))
      case CredentialsIgnored(newRevision) =>
        log.info(s"Skipped credentials removal, current revision(timestamp):= $newRevision, sent revision(timestamp):= $credentialsTimestamp")
        replyTo ! CredentialsSetsIgnored(newRevision, credentialsTimestamp)
    } {
      case error: Throwable => replyTo ! CredentialsSetsUpdateFailed(credentialsTimestamp, Some(error))
    }
  }

  /**
   * The device actor answers the requester with the device's new monitoring status; a device the
   * store does not know is answered with a failure.
   */
  private def startMonitorDevice(deviceInfo: DeviceInfo, replyTo: ActorRef): Unit = {
    askDeviceStore(FindDevice(deviceInfo.deviceId)) {
      case CollectorDeviceStore.DeviceFound(_) =>
        log.info(s"Starting monitor device, ID:= ${deviceInfo.deviceId}")
        // Sending with replyTo as the sender makes the devices container's answer go straight to
        // the requester, bypassing this actor.
        devicesContainer.tell(StartMonitoringTask(deviceInfo), replyTo)
      case CollectorDeviceStore.NotFound(_) =>
        throw new NoSuchElementException(s"Failed to start monitoring device with ID:=${deviceInfo.deviceId} - device does not exist.")
    } {
      case error: Throwable => log.error(error, s"Failed to start monitoring device with ID:= ${deviceInfo.deviceId}")
        replyTo ! Status.Failure(error)
    }
  }

  private def suspendDeviceMonitoring(deviceInfo: DeviceInfo, duration:Option[FiniteDuration], replyTo: ActorRef): Unit = {
    askDeviceStore(FindDevice(deviceInfo.deviceId)) {
      case CollectorDeviceStore.DeviceFound(_) =>
        log.info(s"Suspending device, ID:= ${deviceInfo.deviceId}")
        // The optional duration is passed through unchanged; this actor gives None no meaning of
        // its own.
        devicesContainer.tell(SuspendMonitoringTask(deviceInfo, duration), replyTo)
      case CollectorDeviceStore.NotFound(_) =>
        throw new NoSuchElementException(s"Failed to suspend device with ID:=${deviceInfo.deviceId} - device does not exist.")
    } {
      case error: Throwable => log.error(error, s"Failed to suspend device with ID:= ${deviceInfo.deviceId}")
        replyTo ! Status.Failure(error)
    }
  }

  /**
   * The device stays in the store; it has no device actor until it is interrogated again.
   */
  private def stopMonitorDevice(deviceInfo: DeviceInfo, replyTo: ActorRef): Unit = {
    askDeviceStore(FindDevice(deviceInfo.deviceId)) {
      case CollectorDeviceStore.DeviceFound(_) =>
        // This actor replies itself right after sending the stop, so the reply does not wait for
        // monitoring to actually stop.
        devicesContainer ! StopMonitoringTask(deviceInfo)
        replyTo ! DeviceMonitoringStopped(deviceInfo.deviceId)
      case CollectorDeviceStore.NotFound(_) =>
        throw new NoSuchElementException(s"Stop monitoring - Device ${deviceInfo.deviceId} does not exist")
    } {
      case error: Throwable => replyTo ! Status.Failure(error)
    }
  }

  private def onSuccessfulInterrogation(reportCard: InterrogationReportCard) = {
    // The interrogated device info replaces the stored record, and only an update answer starts
    // the monitoring jobs.
    askDeviceStore(UpsertDevice(reportCard.deviceInfo)) {
      case CollectorDeviceStore.DeviceUpdated(_) =>
        log.info(s"Sending Request for run jobs on device ${reportCard.deviceInfo.fullName}")
        devicesContainer ! RunMonitoringJobs(reportCard.deviceInfo)
        // The report card goes to the reporter after the run request is sent.
        reporter ! reportCard
    } {
      // No one is answered on failure; the interrogation result is only logged.
      case error: Throwable => log.error(error, s"Failed to update device:= ${reportCard.deviceInfo.deviceId} interrogation results:= $reportCard")
    }
  }

  private def onInterrogationFailure(reportCard: InterrogationReportCard, failure: DeviceInterrogationFailure) = {
    // A failed interrogation stores nothing and starts no jobs; only the report card is passed on.
    log.info(s"Failed to interrogate device:= ${reportCard.deviceInfo.fullName}, Failure reason:= $failure")
    reporter ! reportCard
  }

  private def onDataCollectionSuccess(device: DeviceInfo, metrics: Set[Metric], interval: Option[FiniteDuration]) = {
    log.debug(s"Received metrics to report from deviceID:= ${device.deviceId}")
    // The command's interval is passed along and is None when the command's meta carries no
    // interval.
    reporter ! Reporter.ReportMetric(device, metrics, interval)
  }

  private def onDataCollectionFailure(device: DeviceInfo, error: CommandFailure) = {
    log.debug(s"Received data collection failure from deviceID:= ${device.deviceId}, Failure:= $error.")
    // Only the failure's cause is passed to the error handler, together with the device.
    errorHandler ! CollectorErrorHandler.HandleMonitoringCommandError(device, error.cause)
  }

  /**
   * re-interrogates all devices in case their credentials were changed
   *
   * @param filter subnets to filter by. If [[None]] will re-interrogate all devices
   */
  private def reinterrogateDevices(filter: Option[Set[Subnet]]): Unit = {
    // If we have a filter, let's make this check. Otherwise, let's let everything pass
    def shouldReinterrogate(deviceInfo: DeviceInfo): Boolean =
      // forall on an Option is true for None, so every device passes; with Some(subnets) a device
      // passes only if some subnet contains its IP. With Some(empty set), no device passes and
      // nothing is re-interrogated.
      filter.forall(_.exists(_.isInRange(deviceInfo.ipAddress)))

    ((deviceStore ? CollectorDeviceStore.FindAll).mapTo[CollectorDeviceStore.StoreResponse] map {
      case CollectorDeviceStore.AllDevices(devices) =>
        // Each matching device starts its own credentials lookup, so re-interrogations are
        // independent and may finish in any order.
        devices.foreach(device => if(shouldReinterrogate(device)) reinterrogate(device))
    }).failed.foreach(error => log.error(error, "Failed to get all devices."))
  }

  private def reinterrogate(device: DeviceInfo): Unit = {
    // The stop is sent once the credentials lookup answers. If no credentials are found, the
    // device stays stopped and is not interrogated again; if the lookup fails, it is left as it
    // was.
    ((credentialsManager ? GetCredentialsForDevice(device.ipAddress)).mapTo[CredentialsStoreResponse] map {
      case CredentialsList(credentials) =>
        log.info(s"Restarting device:= (${device.fullName}) monitoring.")
        // Akka keeps the order of messages from one sender to one receiver, so the container
        // handles the stop before the new interrogation.
        devicesContainer ! StopMonitoringTask(device)
        devicesContainer ! InterrogateDevice(device, specialCredentials(credentials))
      case CredentialsNotFound => log.info(s"Failed to find credentials for device:= (${device.fullName}).")
        // A device left without credentials is only stopped; no interrogation is sent for it.
        devicesContainer ! StopMonitoringTask(device)
    }).failed.foreach(error => log.error(error, s"Failed to get credentials for device:= ${device.fullName}."))
  }

  /**
   * Fixes the request and response types of the device store for askFor; s handles the store's
   * answer and f handles failures.
   */
  private def askDeviceStore(t: CollectorDeviceStore.StoreRequest)(s: PartialFunction[CollectorDeviceStore.StoreResponse, Unit])(f: PartialFunction[Throwable, Unit]): Unit = {
    askFor[CollectorDeviceStore.StoreRequest, CollectorDeviceStore.StoreResponse](deviceStore, t)(s)(f)
  }

  /**
   * The same wrapper for the credentials manager, with its own request and response types.
   */
  private def askCredentialsStore(t: CredentialsStoreRequest)(s: PartialFunction[CredentialsStoreResponse, Unit])(f: PartialFunction[Throwable, Unit]): Unit = {
    askFor[CredentialsStoreRequest, CredentialsStoreResponse](credentialsManager, t)(s)(f)
  }

  /**
   * Only the first ApiKey counts: if the list's second and third entries are ApiKeys with keys "a"
   * and "b", the result maps API_KEY_TAG to "a". A list with no ApiKey gives an empty map.
   */
  private def specialCredentials(credentials: List[Credentials]): Map[String, String] =
    credentials.collectFirst {
      case ApiKey(apiKey, _) => API_KEY_TAG -> apiKey
    }.toMap

}

object DeviceRegistryActor {
  /**
   * Name under which the actor can be created.
   */
  val name = "DeviceRegistryActor"

  /**
   * The actor is built by name inside Props, and the MetricMeasurer is taken implicitly and passed
   * to the constructor's implicit list.
   */
  def props(
    deviceStore: ActorRef,
    credentialsManager: ActorRef,
    reporter: ActorRef,
    errorHandler: ActorRef,
    devicesContainer: ActorRef)(implicit metricMeasurer: MetricMeasurer): Props = {
    Props(new DeviceRegistryActor(
      deviceStore,
      credentialsManager,
      reporter,
      errorHandler,
      devicesContainer
    ))
  }
}
