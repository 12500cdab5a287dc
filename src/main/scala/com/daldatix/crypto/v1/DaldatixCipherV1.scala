package com.daldatix.crypto.v1

import com.daldatix.crypto.VersionedDaldatixCipher
import com.daldatix.filesystem.FileUtils

import scala.util.Try

/**
 * V1 implementation of the daldatix cipher.
 */
class DaldatixCipherV1 private[v1]
(compressor: DaldatixCipherV1Compressor, encryptor: DaldatixCipherV1Encryptor)
  extends VersionedDaldatixCipher {
  override def version: String = "1"

  /**
   * Compression runs before encryption, so the encryptor only ever sees compressed bytes. The
   * first failing step ends the chain as a Failure.
   */
  override def encrypt(message: String): Try[String] = {
    compressor.compress(message)
      .flatMap(encryptor.encrypt)
  }

  /**
   * Decrypt must mirror encrypt in reverse order, decrypting first and then decompressing.
   * Swapping the steps would hand ciphertext to the decompressor.
   */
  override def decrypt(encrypted: String): Try[String] = {
    encryptor.decrypt(encrypted)
      .flatMap(compressor.decompress)
  }
}

object DaldatixCipherV1 {

  // The size of an Int when represented in bytes
  private[v1] val INT_SIZE_IN_BYTES = 4

  // Location and credentials of the bundled default key store
  private val DEFAULT_KEY_STORE_PATH = "crypto/v1/public.keystore"
  private val DEFAULT_KEY_STORE_ALIAS = "insight"
  private val DEFAULT_KEY_STORE_PASSWORD = "<KEY_STORE_PASSWORD>"

  /**
   * Creates a new cipher.
   *
   * @param encryptor The encryptor to use.
   * @return          A new cipher.
   */
  def apply(encryptor: DaldatixCipherV1Encryptor) : DaldatixCipherV1 = {
    // Every cipher gets its own new compressor, so only the encryptor is shared between ciphers
    // built from the same one.
    new DaldatixCipherV1(new DaldatixCipherV1Compressor, encryptor)
  }

  /**
   * Creates a new RSA cipher.
   *
   * @param encryptionKey The encoded public key used for encryption, if any.
   * @param decryptionKey The encoded private key used for decryption, if any.
   * @return              A new RSA cipher.
   */
  def rsa(encryptionKey: Option[Array[Byte]], decryptionKey: Option[Array[Byte]]) : DaldatixCipherV1 = {
    apply(DaldatixCipherV1Encryptor.rsa(encryptionKey, decryptionKey))
  }

  /**
   * Creates a new cipher using a java key store.
   *
   * @param rawKeyStore the raw bytes of the Java key store containing the key.
   * @param alias the alias of the key in the key store.
   * @param password the password of the key in the key store.
   * @return A new cipher.
   */
  def jks(rawKeyStore: Array[Byte], alias: String, password: String): DaldatixCipherV1 = {
    apply(DaldatixCipherV1Encryptor.jks(rawKeyStore, alias, password))
  }

  /**
   * Creates a new cipher using the default java key store.
   *
   * @return A new cipher.
   */
  def default(): DaldatixCipherV1 = {
    // The get call rethrows a failed read, so default() throws instead of returning a Try when the
    // bundled key store cannot be read.
    val keyStore = FileUtils.readAllBytes(DEFAULT_KEY_STORE_PATH).get
    jks(keyStore, DEFAULT_KEY_STORE_ALIAS, DEFAULT_KEY_STORE_PASSWORD)
  }
}
