package daldatix.collector.actors.credentials

import akka.actor.Props
import com.daldatix.collector.clients._
import com.daldatix.dataobjects.net.Subnet
import com.daldatix.device.ConnectionType
import com.daldatix.device.ConnectionType._
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import com.daldatix.utils.actors.UnhandledMessageListener
import daldatix.collector.actors.credentials.CredentialsManager.{CredentialsCacheKey, RevisionedCredentialsSet}
import daldatix.collector.actors.credentials.messages._

/**
 * this actor holds credentials and assigns them on demand
 */
class CredentialsManager(implicit val metricMeasurer: MetricMeasurer) extends InstrumentedActor with UnhandledMessageListener {

	/**
	 * Keyed by credential set id, and each entry keeps the revision it was stored with.
	 */
	val credentialsStore = collection.mutable.Map[Long, RevisionedCredentialsSet]()
	/**
	 * Keyed by ip and connection type. It is cleared only by removeAllCredentials.
	 */
	val credentialsCache = collection.mutable.Map[CredentialsCacheKey, Credentials]()

	override def receive: Receive = {
		case msg: PlaceCredentialsSets =>
			val response = placeCredentialsSets(msg.credentialSets, msg.revision)
			sender() ! response
		case msg: UpdateCredentialsSet =>
			val response = updateCredentials(msg.credentialSet, msg.revision)
			sender() ! response
		case msg: RemoveCredentialsSet =>
			val response = removeCredentials(msg.credentialsSetId, msg.revision)
			sender() ! response
		// Messages with a null ip do not match these cases and get no reply here.
		case msg: GetSshCredentials if msg.ipAddress != null =>
			sender() ! responseWith(getSshCredentials, msg.ipAddress)
		case msg: GetHttpCredentials if msg.ipAddress != null =>
			sender() ! responseWith(getHttpCredentials, msg.ipAddress)
		case msg: GetCredentialsForDevice if msg.ipAddress != null =>
			val response = findCredentialsForDevice(msg.ipAddress)
			sender() ! response
		case msg: UpdateSuccessfulCredentials if msg.ipAddress != null && msg.connectionType != null && msg.credentials != null =>
			val response = updateSuccessfulCredentials(msg.ipAddress, msg.connectionType, msg.credentials)
				.fold[CredentialsStoreResponse](CredentialsAdded(msg.credentials))(_ =>CredentialsUpdated(msg.credentials))
			sender() ! response
		case msg: GetLastWorkingCredentials if msg.ipAddress != null && msg.connectionType != null =>
			val lastWorkingCredentials = getLastWorkingCredentials(msg.ipAddress, msg.connectionType)
			val response = lastWorkingCredentials match {
				case Some(credentials) => LastWorkingCredentials(msg.ipAddress, credentials)
				case None => CredentialsNotFound
			}
			sender() ! response
		case RemoveAllCredentials =>
			removeAllCredentials()
			sender() ! CredentialsCleared
	}

	/**
	 * Places credentials sets in a blind manner.
	 * If revision is higher from the one currently stored, will replace it. Otherwise will ignore
	 *
	 * @param credentialSets collection of credential sets
	 * @param proposedRevision of the given set
	 */
	def placeCredentialsSets(credentialSets: Seq[CredentialSet], proposedRevision: Long): CredentialsStoreResponse = {
		val currentRevisions = credentialsStore.values.map(_.revision).toSeq
		// With an empty store the baseline is 0, so only a revision above 0 can be placed.
		val maxCurrentRevision = if (currentRevisions.nonEmpty) currentRevisions.max else 0L

		// The revision must be strictly higher than every stored one, so resending the same
		// revision is ignored. A replacement clears both the store and the last-working cache.
		if (proposedRevision > maxCurrentRevision) {
			removeAllCredentials()
			// Sets without an id are dropped silently and never reach the store.
			credentialSets foreach { cs => cs.id.foreach(id =>
				credentialsStore.put(id, RevisionedCredentialsSet(cs, proposedRevision)))
			}
			CredentialsPlaced(proposedRevision)
		} else {
			CredentialsIgnored(maxCurrentRevision)
		}
	}

	/**
	 * Updates existing credentials set per given request
	 *
	 * @return stored revision, updated revision or the affected subnets
	 */
	def updateCredentials(credentialSet: CredentialSet, proposedRevision: Long): CredentialsStoreResponse = {
		val currentCredentialsSet = credentialSet.id.flatMap {id => credentialsStore.get(id)}
		// A set with no id, or an id not in the store, counts as revision 0.
		val currentRevision = currentCredentialsSet.map(_.revision).getOrElse(0L)

		if (proposedRevision > currentRevision) {
			credentialSet.id.foreach{ id => credentialsStore.put(id, RevisionedCredentialsSet(credentialSet, proposedRevision))}
			// Union of the old and new subnets, since devices in either may now resolve
			// differently. Old {A,B} and new {B,C} give {A,B,C}.
			val affectedSubnets = findAffectedSubnets(currentCredentialsSet, credentialSet)
			CredentialsSetUpdated(proposedRevision, affectedSubnets)
		} else {
			CredentialsIgnored(currentRevision)
		}
	}

	def removeCredentials(credentialsSetId: Long, proposedRevision: Long): CredentialsStoreResponse = {
		credentialsStore.get(credentialsSetId) match {
			// Removal also needs a strictly higher revision; an equal one returns
			// CredentialsIgnored.
			case Some(credentialsSet) if proposedRevision > credentialsSet.revision =>
				val currentCredentialsSet = credentialsStore.remove(credentialsSetId)
				val affectedSubnets: Set[Subnet] = currentCredentialsSet.map{value => value.set.subnets.map(_.subnet)}.toSet.flatten
				CredentialsSetRemoved(proposedRevision, affectedSubnets)
			case Some(existingCredentialsSet) => CredentialsIgnored(existingCredentialsSet.revision)
			case _ => CredentialsNotFound
		}
	}

	def removeAllCredentials(): Unit = {
		credentialsStore.clear()
		credentialsCache.clear()
	}

	/**
	 * Finds all relevant credentials for given ip.
	 *
	 * @return List of all the relevant credentials found by this ip.
	 */
	def findCredentialsForDevice(ipAddress: String): CredentialsStoreResponse = {
		val credentials = filterCredentialsByIp(ipAddress)

		if (credentials.nonEmpty) {
			// Returns credentials of every type from all matching sets, without dedup or cache
			// ordering.
			CredentialsList(credentials.flatMap(_._2.set.credentials).toList)
		} else {
			CredentialsNotFound
		}
	}

	def responseWith(fetcher: (String) => List[Credentials], ipAddress: String): CredentialsStoreResponse = {
		val credentials = fetcher(ipAddress)
		if (credentials.nonEmpty) {
			CredentialsList(credentials)
		} else {
			CredentialsNotFound
		}
	}

	/**
	 * Finds SSH credentials for given ip.
	 *
	 * @return List of all the relevant SSH credentials found by this ip.
	 */
	def getSshCredentials(ipAddress: String): List[SshCredentials] = {
		getRelevantCredentials(ipAddress, SshConnection).collect {
			case x: SshCredentials => x
		}
	}

	def getHttpCredentials(ipAddress: String): List[HttpCredentials] = {
		getRelevantCredentials(ipAddress, HttpConnection).collect {
			case x: HttpCredentials => x
		}
	}

	/**
	 * Returns a list of all credentials that matches the ip and the client type.
	 * If previous credentials exists in cache, it is returned first
	 * @param ipAddress Device ip address
	 * @param clientType Client data. i.e: SshConnection, HttpConnection..
	 * @return List of all the relevant credentials for the client.
	 */
	def getRelevantCredentials(ipAddress: String, clientType: ConnectionType): List[Credentials] = {
		log debug s"got credential request for $ipAddress "

		val filteredByIp = filterCredentialsByIp(ipAddress)

		// Keeps only credentials matching the client type
		val relevantCredentials = filteredByIp.mapValues(value => {
			value.set.credentials.collect[Credentials,Seq[Credentials]]{
				case credential:SshCredentials if clientType == SshConnection => credential
				// HttpCredentials serve both HTTP and HTTPS requests; SSH requests get only
				// SshCredentials.
				case credential:HttpCredentials if clientType == HttpConnection | clientType == HttpsConnection => credential
			}
		}).values.toSet.flatten

		val lastWorkingCredentials = getLastWorkingCredentials(ipAddress, clientType)

		val credList = lastWorkingCredentials match {
			// The last working credentials go first only if they still belong to a set covering
			// this ip; otherwise the cached entry is ignored and the order is that of the set.
			case Some(credentials) if relevantCredentials.contains(credentials) => credentials :: (relevantCredentials - credentials).toList
			case _ => relevantCredentials.toList
		}

		log debug s"Credentials found: ${credList.nonEmpty} for device: $ipAddress"

		credList
	}

	def filterCredentialsByIp(ipAddress: String): Map[Long, RevisionedCredentialsSet] = {
		credentialsStore.filter { case (_, credentialSet) =>
			credentialSet.set.subnets.map(_.subnet).exists(_.isInRange(ipAddress))
		}.toMap
	}

	def updateSuccessfulCredentials(ipAddress: String, connectionType: ConnectionType, credentials: Credentials): Option[Credentials] = {
		credentialsCache.put(CredentialsCacheKey(ipAddress, connectionType), credentials)
	}

	def getLastWorkingCredentials(ipAddress: String, connectionType: ConnectionType): Option[Credentials] = {
		credentialsCache.get(CredentialsCacheKey(ipAddress, connectionType))
	}

	/**
	 * Finds all the affected subnets when comparing stored credentials set with a proposed one
	 *
	 * @param stored credentials set
	 * @param proposed credentials set
	 * @return list of all the affected subnets
	 */
	def findAffectedSubnets(stored: Option[RevisionedCredentialsSet], proposed: CredentialSet): Set[Subnet] = {
		val storedSubnets: Set[Subnet] = stored.map{_.set.subnets.map(_.subnet)}.toSet.flatten
		val givenSubnets = proposed.subnets.map(_.subnet)
		storedSubnets ++ givenSubnets
	}
}

object CredentialsManager {
	def props(implicit metricMeasurer: MetricMeasurer) = Props(new CredentialsManager())

	case class CredentialsCacheKey(ipAddress: String, connectionType: ConnectionType)
	case class RevisionedCredentialsSet(set: CredentialSet, revision: Long)
}
