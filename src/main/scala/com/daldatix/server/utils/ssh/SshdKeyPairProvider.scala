/*
 * Turns a PEM private key string into an Apache SSHD KeyPairProvider that offers exactly one key.
 * All parsing happens at construction, which fails with SshKeyFormatException when the PEM holds
 * no key pair; the lookup methods then return only the cached pair and its SSH type name.
 */
package com.daldatix.server.utils.ssh

import java.io.StringReader
import java.security.{KeyPair, Security}
import java.{lang, util}

import com.daldatix.ssh.SshKeyFormatException
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.jcajce.{JcaPEMKeyConverter, JcePEMDecryptorProviderBuilder}
import org.bouncycastle.openssl.{PEMEncryptedKeyPair, PEMKeyPair, PEMParser}

import scala.collection.JavaConversions._

case class SshdKeyPairProvider(privateKey: String, privateKeyPassphrase: String) extends KeyPairProvider {

  // Must run before keyPair is built, because its converter asks for provider "BC"; registrations
  // by later instances are ignored.
  Security.addProvider(new BouncyCastleProvider())

  val keyPair = {
    val reader = new PEMParser(new StringReader(privateKey))
    val converter = new JcaPEMKeyConverter().setProvider("BC")
    val kp = reader.readObject() match {
      case keyPair: PEMKeyPair =>
        converter.getKeyPair(keyPair)
      case keyPair: PEMEncryptedKeyPair =>
        // The passphrase is read only on this branch, so a null passphrase is harmless for
        // unencrypted keys.
        val decProvider = new JcePEMDecryptorProviderBuilder().build(privateKeyPassphrase.toCharArray)
        converter.getKeyPair(keyPair.decryptKeyPair(decProvider))
      // No PEM object, or one that is not a key pair
      case _ => null
    }
    if (kp == null) {
      throw new SshKeyFormatException("private key doesn't match PEM format", null)
    }
    kp
  }

  /**
   * Algorithms other than RSA, DSA or EC match no case and throw MatchError at construction.
   */
  val keyType = keyPair.getPrivate.getAlgorithm match {
    case KeyUtils.RSA_ALGORITHM => KeyPairProvider.SSH_RSA
    case KeyUtils.DSS_ALGORITHM => KeyPairProvider.SSH_DSS
    // BouncyCastle names EC keys "ECDSA"
    case KeyUtils.EC_ALGORITHM | "ECDSA" => KeyPairProvider.ECDSA_SHA2_NISTP256
  }

  override def loadKeys(): lang.Iterable[KeyPair] = asJavaCollection(List(keyPair))

  /**
   * Returns null for any other type, e.g. SSH_DSS asked of an RSA key.
   */
  override def loadKey(`type`: String): KeyPair = if (keyType == `type`) keyPair else null

  override def getKeyTypes(): util.Set[String] = util.Collections.singleton(keyType)
}
