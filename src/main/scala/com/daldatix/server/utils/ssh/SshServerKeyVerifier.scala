package com.daldatix.server.utils.ssh

import java.net.SocketAddress
import java.security.{MessageDigest, PublicKey}
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import com.daldatix.server.utils.Logging
import com.daldatix.ssh.utils.Hex
import org.apache.sshd.client.keyverifier.ServerKeyVerifier
import org.apache.sshd.client.session.ClientSession

class SshServerKeyVerifier(approvedHostkeys: java.util.List[String]) extends ServerKeyVerifier with Logging {
  private var lastVerified: String = null
  private var verifiedSuccessfully: Boolean = true

  override def verifyServerKey(sshClientSession: ClientSession, remoteAddress: SocketAddress, serverKey: PublicKey): Boolean = {
    val fingerprintBytes = MessageDigest.getInstance("MD5").digest(serverKey.getEncoded)
    // lower-case key algorithm followed by the hex MD5 fingerprint of the encoded key
    lastVerified = s"${serverKey.getAlgorithm.toLowerCase} ${Hex.toHex(fingerprintBytes).toLowerCase(Locale.US)}"
    // Without approved keys, the first key seen at the address is kept and only that one accepted.
    verifiedSuccessfully = if (approvedHostkeys.isEmpty) {
      Option(SshServerKeyVerifier.firstSeen.putIfAbsent(remoteAddress, lastVerified)).forall(_ == lastVerified)
    } else approvedHostkeys.contains(lastVerified)
    if(logger.isDebugEnabled) logger.debug(s"Found SSH server with fingerprint - $lastVerified key verified: $verifiedSuccessfully")
    verifiedSuccessfully
  }

  def getLastVerified = lastVerified

  def getVerifiedSuccessfully = verifiedSuccessfully
}

object SshServerKeyVerifier {
  /** The first host key seen at each address by a verifier without approved keys. */
  private val firstSeen = new ConcurrentHashMap[SocketAddress, String]()
}
