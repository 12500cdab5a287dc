/*
 * Defines the closed set of replies a credentials store sends back, which carry a revision number,
 * credential records, or the subnets touched by a set change.
 */
package daldatix.collector.actors.credentials.messages

import com.daldatix.collector.clients.Credentials
import com.daldatix.dataobjects.net.Subnet

/**
 * Being sealed, every reply type must be declared in this file, so the compiler can warn when a
 * match on a reply misses a case.
 */
sealed trait CredentialsStoreResponse

case class CredentialsPlaced(credentialsRevision: Long) extends CredentialsStoreResponse

case class CredentialsSetUpdated(credentialsRevision: Long, affectedSubnets: Set[Subnet]) extends CredentialsStoreResponse

case class CredentialsSetRemoved(credentialsRevision: Long, affectedSubnets: Set[Subnet]) extends CredentialsStoreResponse

case class CredentialsIgnored(credentialsRevision: Long) extends CredentialsStoreResponse

case class CredentialsList(credentials: List[Credentials]) extends CredentialsStoreResponse

case class CredentialsUpdated(credentials: Credentials) extends CredentialsStoreResponse

case class CredentialsAdded(credentials: Credentials) extends CredentialsStoreResponse

case class LastWorkingCredentials(ipAddress: String, credentials: Credentials) extends CredentialsStoreResponse

case object CredentialsNotFound extends CredentialsStoreResponse

case object CredentialsCleared extends CredentialsStoreResponse
