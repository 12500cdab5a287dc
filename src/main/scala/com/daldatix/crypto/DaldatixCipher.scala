package com.daldatix.crypto

import scala.util.Try
import spray.json._

/**
  * An encrypt/decrypt engine.
  */
trait DaldatixCipher {
  /**
    * Encrypts a given message
    *
    * @param message the message to encrypt
    * @return encrypted message (within Try object)
    */
  def encrypt(message: String): Try[String]

  /**
    * Decrypts a given message
    *
    * @param message the message to decrypt
    * @return decrypted message (within Try object)
    */
  def decrypt(message: String): Try[String]
}

/**
  * A sub class of DaldatixCipher which has a version field
  */
trait VersionedDaldatixCipher extends DaldatixCipher {
  /**
    * @return the version of the encryption
    */
  def version: String
}

object RootDaldatixCipher {
  private[crypto] val JSON_FIELD_VERSION = "v"
  private[crypto] val JSON_FIELD_ENCRYPTED = "e"

  def apply(encryptor: VersionedDaldatixCipher, decryptors: VersionedDaldatixCipher*): RootDaldatixCipher = {
    // A version must map to exactly one decryptor, so duplicates are rejected. view.force
    // materialises the lazy mapValues, so the duplicate check throws inside apply rather than on
    // first lookup.
    val versionToDecryptor: Map[String, VersionedDaldatixCipher] = decryptors.groupBy(_.version).mapValues {
      case seq if seq.size == 1 ⇒ seq.head
      case seq                  ⇒ throw new IllegalArgumentException(s"More than one decryptor of version ${seq.head.version} was given")
    }.view.force

    new RootDaldatixCipher(encryptor, versionToDecryptor)
  }

  case class EncryptedMessage(version: String, encrypted: String)
}

class RootDaldatixCipher(encryptor: VersionedDaldatixCipher, versionToDecryptor: Map[String, VersionedDaldatixCipher]) extends DaldatixCipher {
  import spray.json.DefaultJsonProtocol._ // Keep this import. It is used by implicit val encryptedMessageFormat
  import RootDaldatixCipher._

  /**
   * Wire form is compact JSON such as {"v":"<version>","e":"<ciphertext>"}.
   */
  implicit val encryptedMessageFormat: RootJsonFormat[EncryptedMessage] = jsonFormat(EncryptedMessage, JSON_FIELD_VERSION, JSON_FIELD_ENCRYPTED)

  override def encrypt(message: String): Try[String] = {
    encryptor.encrypt(message).map {
      // The encryptor's version is stamped into the message so decrypt can select the matching
      // decryptor.
      encrypted ⇒ EncryptedMessage(encryptor.version, encrypted).toJson.compactPrint
    }
  }

  override def decrypt(message: String): Try[String] = {
    // Malformed JSON or missing fields become a Failure instead of throwing.
    val triedEncryptedMessage = Try(message.parseJson.convertTo[EncryptedMessage])
    triedEncryptedMessage.flatMap { encryptedMessage ⇒
      // Thrown inside flatMap, so an unknown version comes back as
      // Failure(UnsupportedOperationException).
      val decryptor = versionToDecryptor.getOrElse(encryptedMessage.version, throw new UnsupportedOperationException(s"Cannot decrypt message of version '${encryptedMessage.version}'"))
      decryptor.decrypt(encryptedMessage.encrypted)
    }
  }
}
