/*
 * Keeps one backoff-supervised child actor per device id and routes monitoring messages to it. An
 * InterrogateDevice always creates a new supervisor, which replaces and stops any earlier one for
 * the same id, and then forwards the request to it. StopMonitoringTask removes the entry and stops
 * it. Suspend, start and other collection commands go to the registered child, or to dead letters
 * with an error log if none exists. Forwarding keeps the original sender, so replies reach the
 * requester directly.
 */
package daldatix.collector.actors

import java.util.UUID.randomUUID

import akka.actor.{ActorLogging, Props, ActorRef}
import akka.pattern.{ BackoffSupervisor, Backoff }
import com.daldatix.collector.taskmanager._
import com.daldatix.device.DeviceInfo
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import com.daldatix.utils.actors.UnhandledMessageListener
import daldatix.collector.actors.messages.{CollectionCommandMessage, InterrogateDevice}

import scala.collection.mutable
import scala.concurrent.duration._

/**
 * Technical actor - Hold all devices who monitored by the collector
 */
class DevicesContainer(deviceActorPropsFactory: DeviceActorPropsFactory)
																			(implicit val metricMeasurer: MetricMeasurer) extends InstrumentedActor with UnhandledMessageListener with ActorLogging {

	/**
	 * Keyed by deviceId; values are supervisor refs, so stopping an entry also stops the device
	 * actor beneath it.
	 */
	val deviceActors = mutable.Map[String, ActorRef]()
	val defaultMessagesSink = context.system.deadLetters

	override def receive: Receive = {
		case interrogateMsg: InterrogateDevice =>
			log.debug(s"Received interrogation request ${interrogateMsg.device.fullName}")

			// Replaces any existing actor for this device rather than reusing it.
			val deviceActor = createDeviceActor(interrogateMsg.device)
			deviceActor forward interrogateMsg

		case stopMsg: StopMonitoringTask => stopDeviceActor(stopMsg.deviceInfo)

		case suspendMonitoringTask: SuspendMonitoringTask =>
			val deviceInfo = suspendMonitoringTask.deviceInfo
			log.info(s"Suspend Monitoring device ${deviceInfo.fullName}")
			deviceActorOrSink(deviceInfo) forward suspendMonitoringTask

		case startMonitoringTask: StartMonitoringTask =>
			val deviceInfo = startMonitoringTask.deviceInfo
			log.info(s"Start Monitoring device ${deviceInfo.fullName}")
			deviceActorOrSink(deviceInfo) forward startMonitoringTask

		case msg: CollectionCommandMessage =>
			deviceActorOrSink(msg.device) forward msg

	}

	private def createDeviceActor(device: DeviceInfo): ActorRef = {
		// On child failure the child is restarted after a delay that starts at 3s, grows up to
		// 30s, and adds up to 20% random jitter.
		val supervisor = BackoffSupervisor.props(
			Backoff.onFailure(
				deviceActorPropsFactory.create(device.deviceId),
				childName = createDeviceActorName(device),
				minBackoff = 3.seconds,
				maxBackoff = 30.seconds,
				randomFactor = 0.2
			))
		val newDeviceActorSupervisor = context.actorOf(supervisor, name = createDeviceNameSupervisor(device))
		// put returns the ref previously held for this id, which is stopped below so that one
		// supervisor per device remains.
		val previousDeviceActor = deviceActors.put(device.deviceId, newDeviceActorSupervisor)

		previousDeviceActor foreach { d =>
			log.debug(s"Stopping previous device actor: ${device.fullName}")
			context.stop(d)
		}

		newDeviceActorSupervisor
	}

	private def stopDeviceActor(device: DeviceInfo): Unit = {
		deviceActors.remove(device.deviceId) match {
			case Some(deviceActor) =>
				log.info(s"Stop Monitoring device ${device.fullName}, Stopping actor ${deviceActor.path.name}")
				context.stop(deviceActor)

			case None => log.warning(s"Failed to stop monitoring device:= ${device.fullName} - Device does not exist.")

		}
	}

	/**
	 * An unknown device yields the sink, so forwarded messages end up as dead letters instead of
	 * failing.
	 */
	private def deviceActorOrSink(device: DeviceInfo, messageSink: ActorRef = defaultMessagesSink): ActorRef = {
		deviceActors.get(device.deviceId) match {
			case Some(actor) => actor
			case None => log.error(s"Error: device ${device.fullName} not exists.")
				messageSink
		}
	}

	/**
	 * The random UUID keeps names unique, because context.stop is asynchronous and a replacement
	 * may be created before the old name is freed.
	 */
	private def createDeviceActorName(device: DeviceInfo): String = s"${DeviceActor.namePrefix}-${device.deviceId}-${randomUUID()}"
	private def createDeviceNameSupervisor(device: DeviceInfo): String = s"${DeviceActor.namePrefix}-${device.deviceId}-supervisor-${randomUUID()}"
}

object DevicesContainer {
	val name = "monitored-devices-container"

	def props(deviceActorPropsFactory: DeviceActorPropsFactory)(implicit metricMeasurer: MetricMeasurer): Props = Props(new DevicesContainer(deviceActorPropsFactory))
}
