/*
 * Models the tasks a job carries as a sealed hierarchy: every task has an id and a creation
 * timestamp, and each branch adds either a device description, a collector id, or nothing for
 * on-demand work. Each concrete case class sets its name from the string constants in the Task
 * companion, so the class decides the name rather than the caller. Unless supplied, ids come from
 * a random UUID and timestamps from the current epoch milliseconds. Both the companion and every
 * task instance can serve as an Ordering that sorts tasks by id.
 */
package com.daldatix.collector.taskmanager

import java.util.UUID

import com.daldatix.collector.clients.CredentialSet
import com.daldatix.device.DeviceInfo

import scala.concurrent.duration.FiniteDuration

/**
 * Defines a single task to execute. A task is part of a job that contains one or more tasks
 * usually (job creator, such as a collector, can choose to send each job with a single task as well).
 * A single job can contain multiple actions related to a single task or across multiple.
 */
sealed abstract class Task(val taskId: String,
                           val timestamp: Long) extends Ordering[Task] {
  /**
   * Abstract here and assigned in each subclass body, which runs after this class's constructor,
   * so name is still null if read during Task's own initialisation.
   */
  val name: String

  /**
   * Any task instance can act as the comparator: it ignores itself and both timestamps and
   * compares the two arguments' ids as strings, so "a9" sorts before "b1" and equal ids give 0.
   */
  override def compare(x: Task, y: Task): Int = {
    x.taskId.compareTo(y.taskId)
  }
}

/**
  * Task that relates to a device and requires device information
  */
sealed abstract class DeviceTask(val deviceInfo: DeviceInfo,
                                 taskId: String = UUID.randomUUID().toString,
                                 timestamp: Long = System.currentTimeMillis()) extends Task(taskId, timestamp)

/**
  * Tasks that target a collector rather than a device
  */
sealed abstract class CollectorTask(val collectorId: String,
                                    taskId: String = UUID.randomUUID().toString,
                                    timestamp: Long = System.currentTimeMillis()) extends Task(taskId, timestamp)

/**
  * Tasks that are executed on-demand
  */
sealed abstract class OnDemandTask(taskId: String = UUID.randomUUID().toString,
                                   timestamp: Long) extends Task(taskId, timestamp)

// Companion with pre-defined task names (types)
object Task extends Ordering[Task] {
  /**
   * Same id-based ordering as on the instances, usable without holding a task; because default ids
   * are random UUIDs, the resulting order need not follow creation order.
   */
  override def compare(x: Task, y: Task): Int = x.taskId.compareTo(y.taskId)

  /**
   * Wire names for each task type; the concrete classes below read their name from these, so
   * changing a value renames every task of that type.
   */
  val ADD_DEVICE = "add_device"
  val REMOVE_DEVICE = "remove_device"
  val SUSPEND_MONITORING = "suspend_monitoring"
  val STOP_MONITORING = "stop_monitoring"
  val RESUME_MONITORING = "resume_monitoring"
  val START_MONITORING = "start_monitoring"
  val TEST_INTERROGATION = "test_interrogation"
  val RESTART_COLLECTOR = "restart_collector"

  // Credential set specific tasks
  val PLACE_ALL_CREDENTIALS = "place_all_credentials"
  /**
   * An update carries one credential set, while a removal carries only its numeric id.
   */
  val UPDATE_CREDENTIALS = "update_credentials"
  val REMOVE_CREDENTIALS = "remove_credentials"
}

// Device related tasks
case class AddDeviceTask(override val deviceInfo: DeviceInfo,
                         override val taskId: String = UUID.randomUUID().toString,
                         override val timestamp: Long = System.currentTimeMillis) extends DeviceTask(deviceInfo, taskId, timestamp) {
  /**
   * Case-class equality still compares taskId and timestamp, so two tasks built with default
   * values for the same device are not equal.
   */
  override val name: String = Task.ADD_DEVICE
}

case class RemoveDeviceTask(override val deviceInfo: DeviceInfo,
                            override val taskId: String = UUID.randomUUID().toString,
                            override val timestamp: Long = System.currentTimeMillis) extends DeviceTask(deviceInfo, taskId, timestamp) {
  override val name: String = Task.REMOVE_DEVICE
}

/**
 * Duration is the only extra field among the device tasks, and it may be absent.
 */
case class SuspendMonitoringTask(override val deviceInfo: DeviceInfo,
                                 duration: Option[FiniteDuration] = None,
                                 override val taskId: String = UUID.randomUUID().toString,
                                 override val timestamp: Long = System.currentTimeMillis) extends DeviceTask(deviceInfo, taskId, timestamp) {
  override val name: String = Task.SUSPEND_MONITORING
}

case class StopMonitoringTask(override val deviceInfo: DeviceInfo,
                              override val taskId: String = UUID.randomUUID().toString,
                              override val timestamp: Long = System.currentTimeMillis) extends DeviceTask(deviceInfo, taskId, timestamp) {
  override val name: String = Task.STOP_MONITORING
}

case class ResumeMonitoringTask(override val deviceInfo: DeviceInfo,
                                override val taskId: String = UUID.randomUUID().toString,
                                override val timestamp: Long = System.currentTimeMillis) extends DeviceTask(deviceInfo, taskId, timestamp) {
  override val name: String = Task.RESUME_MONITORING
}

case class StartMonitoringTask(override val deviceInfo: DeviceInfo,
                               override val taskId: String = UUID.randomUUID().toString,
                               override val timestamp: Long = System.currentTimeMillis) extends DeviceTask(deviceInfo, taskId, timestamp) {
  override val name: String = Task.START_MONITORING
}

// On-Demand task
case class TestInterrogationTask(ipAddress: String,
                                 override val taskId: String = UUID.randomUUID().toString,
                                 override val timestamp: Long = System.currentTimeMillis) extends OnDemandTask(taskId, timestamp) {
  /**
   * Supplies the timestamp default that OnDemandTask itself lacks, and identifies its target by an
   * address string instead of a DeviceInfo.
   */
  override val name: String = Task.TEST_INTERROGATION
}

// System Tasks
case class RestartCollectorTask(override val collectorId: String,
                                override val taskId: String = UUID.randomUUID().toString,
                                override val timestamp: Long = System.currentTimeMillis) extends CollectorTask(collectorId, taskId, timestamp) {
  /**
   * Targets the collector by its id; no device data travels with it.
   */
  override val name: String = Task.RESTART_COLLECTOR
}

// Credential Set Tasks
case class PlaceCredentialSetsTask(override val collectorId: String,
                                   credentialsData: Seq[CredentialSet],
                                   override val taskId: String = UUID.randomUUID().toString,
                                   override val timestamp: Long = System.currentTimeMillis) extends CollectorTask(collectorId, taskId, timestamp) {
  /**
   * Carries the whole sequence of sets in one task; an empty sequence is accepted as is.
   */
  override val name: String = Task.PLACE_ALL_CREDENTIALS
}

case class UpdateCredentialSetTask(override val collectorId: String,
                                   credentialsData: CredentialSet,
                                   override val taskId: String = UUID.randomUUID().toString,
                                   override val timestamp: Long = System.currentTimeMillis) extends CollectorTask(collectorId, taskId, timestamp) {
  override val name: String = Task.UPDATE_CREDENTIALS
}

case class RemoveCredentialSetTask(override val collectorId: String,
                                   credentialsId: Long,
                                   override val taskId: String = UUID.randomUUID().toString,
                                   override val timestamp: Long = System.currentTimeMillis) extends CollectorTask(collectorId, taskId, timestamp) {
  /**
   * Carries only the Long id of the set, not its contents.
   */
  override val name: String = Task.REMOVE_CREDENTIALS

}
