/*
 * Defines the closed set of credentials store requests: three that carry a credential set or set
 * id plus a revision number, five keyed by an IP address string (two also by connection type), and
 * one parameterless object.
 */
package daldatix.collector.actors.credentials.messages

import com.daldatix.collector.clients.{CredentialSet, Credentials}
import com.daldatix.device.ConnectionType

/**
 * Being sealed, every subtype is declared in this file, so the compiler can warn when a match over
 * these requests misses one.
 */
sealed trait CredentialsStoreRequest

case class PlaceCredentialsSets(credentialSets: Seq[CredentialSet], revision: Long) extends CredentialsStoreRequest

case class UpdateCredentialsSet(credentialSet: CredentialSet, revision: Long) extends CredentialsStoreRequest

case class RemoveCredentialsSet(credentialsSetId: Long, revision: Long) extends CredentialsStoreRequest

case class GetCredentialsForDevice(ipAddress: String) extends CredentialsStoreRequest

case class GetSshCredentials(ipAddress: String) extends CredentialsStoreRequest

case class GetHttpCredentials(ipAddress: String) extends CredentialsStoreRequest

case class UpdateSuccessfulCredentials(ipAddress: String, connectionType: ConnectionType, credentials: Credentials) extends CredentialsStoreRequest

case class GetLastWorkingCredentials(ipAddress: String, connectionType: ConnectionType) extends CredentialsStoreRequest

/**
 * A case object, since it carries no data, so one shared instance serves every send.
 */
case object RemoveAllCredentials extends CredentialsStoreRequest
