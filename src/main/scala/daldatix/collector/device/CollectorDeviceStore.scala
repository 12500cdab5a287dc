package daldatix.collector.device

import akka.actor.{Actor, ActorLogging, Props}
import com.daldatix.device.DeviceInfo

/**
 * The devices this collector knows, kept in memory and keyed by device id.
 */
class CollectorDeviceStore extends Actor with ActorLogging {
  import CollectorDeviceStore._

  private var devices = Map.empty[String, DeviceInfo]

  override def receive: Receive = {
    case FindDevice(deviceId) =>
      sender() ! devices.get(deviceId).fold[StoreResponse](NotFound(deviceId))(DeviceFound)
    case UpsertDevice(device) =>
      val known = devices.contains(device.deviceId)
      devices += device.deviceId -> device
      sender() ! (if (known) DeviceUpdated(device) else DeviceAdded(device))
    case RemoveDevice(deviceId) =>
      val known = devices.contains(deviceId)
      devices -= deviceId
      sender() ! (if (known) DeviceRemoved(deviceId) else NotFound(deviceId))
    case FindAll =>
      sender() ! AllDevices(devices.values.toSeq)
  }
}

object CollectorDeviceStore {
  def props: Props = Props(new CollectorDeviceStore)

  sealed trait StoreRequest
  case class FindDevice(deviceId: String) extends StoreRequest
  /** Adds the device, or replaces the one with its id. */
  case class UpsertDevice(device: DeviceInfo) extends StoreRequest
  case class RemoveDevice(deviceId: String) extends StoreRequest
  case object FindAll extends StoreRequest

  sealed trait StoreResponse
  case class DeviceFound(device: DeviceInfo) extends StoreResponse
  case class NotFound(deviceId: String) extends StoreResponse
  /** The upserted device was new. */
  case class DeviceAdded(device: DeviceInfo) extends StoreResponse
  /** The upserted device replaced a known one. */
  case class DeviceUpdated(device: DeviceInfo) extends StoreResponse
  case class DeviceRemoved(deviceId: String) extends StoreResponse
  case class AllDevices(devices: Seq[DeviceInfo]) extends StoreResponse
}
