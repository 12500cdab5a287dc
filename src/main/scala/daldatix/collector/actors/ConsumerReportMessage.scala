/*
 * Message types reporting the outcomes of adding or removing devices, updating, removing or
 * ignoring credentials sets, and stopping device monitoring; failure cases carry an id or revision
 * plus an optional cause.
 */
package daldatix.collector.actors

import com.daldatix.device.DeviceInfo

/**
 * Not sealed, so the compiler won't warn when a match over these messages misses a case.
 */
abstract class ConsumerReportMessage

case class DeviceAdded(device: DeviceInfo) extends ConsumerReportMessage

case class DeviceAddingFailed(deviceId: String, t: Option[Throwable]) extends ConsumerReportMessage

case class DeviceRemoved(deviceId: String) extends ConsumerReportMessage

case class DeviceRemovingFailed(deviceId: String, t: Option[Throwable]) extends ConsumerReportMessage

case class CredentialsSetsUpdated(credentialsRevision: Long) extends ConsumerReportMessage

case class CredentialsSetsRemoved(credentialsRevision: Long) extends ConsumerReportMessage

case class CredentialsSetsIgnored(credentialsRevision: Long, taskRevision: Long) extends ConsumerReportMessage

/**
 * Keyed by task revision alone, unlike the success cases, which carry a credentials revision.
 */
case class CredentialsSetsUpdateFailed(taskRevision: Long, t: Option[Throwable]) extends ConsumerReportMessage

case class DeviceMonitoringStopped(deviceId: String) extends ConsumerReportMessage
