/*
 * Performs hybrid encryption: each instance generates one random 128-bit AES key at construction,
 * wraps it once with an optional RSA public key, and reuses both for every encrypt call. encrypt
 * runs AES-CBC and Base64-encodes the IV, a 4-byte key length, the wrapped key and the ciphertext
 * joined in that order. decrypt reads that layout back, unwraps the AES key with the RSA private
 * key and decrypts the rest. The companion builds instances from raw X.509 and PKCS#8 key bytes or
 * from a JKS keystore. Both operations return failures inside Try rather than throwing.
 */
package com.daldatix.crypto.v1

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.ByteBuffer
import java.security._
import java.security.spec.{PKCS8EncodedKeySpec, X509EncodedKeySpec}
import java.util.Base64
import javax.crypto.spec.{IvParameterSpec, SecretKeySpec}
import javax.crypto.{Cipher, KeyGenerator, SecretKey}

import com.daldatix.crypto.v1.DaldatixCipherV1.INT_SIZE_IN_BYTES
import com.daldatix.crypto.v1.DaldatixCipherV1Encryptor._

import scala.util.Try

private[v1] class DaldatixCipherV1Encryptor(asymmetricEncKey: Option[PublicKey],
                                          asymmetricDecKey: Option[PrivateKey]) {
  /**
   * Created once per instance, so every message this instance encrypts shares one AES key and
   * differs only by IV.
   */
  private val symmetricEncKey: SecretKey = {
    val gen = KeyGenerator.getInstance(SYMMETRIC_KEY_ALGORITHM)
    gen.init(SYMMETRIC_KEY_SIZE)
    gen.generateKey
  }

  private val encryptedSymmetricEncKey = asymmetricEncKey
    .map(getCipher(RSA_TRANSFORMATION, Cipher.ENCRYPT_MODE, _).doFinal(symmetricEncKey.getEncoded))

  /**
   * ByteBuffer writes big-endian, so a 2048-bit RSA key, which yields a 256-byte wrapped key, is
   * stored as 00 00 01 00.
   */
  private val encryptedSymmetricEncKeySize = encryptedSymmetricEncKey
    .map(key => ByteBuffer.allocate(INT_SIZE_IN_BYTES).putInt(key.length).array())

  // Output layout (Base64): IV | encrypted key size | encrypted symmetric key | encrypted message
  def encrypt(message: Array[Byte]) =
    Try {
      // A missing public key throws here inside Try, so encrypt returns a Failure instead of
      // throwing to the caller.
      val (encryptedKey, encryptedKeySize) = encryptedSymmetricEncKey
        .flatMap(key => encryptedSymmetricEncKeySize.map(size => (key, size)))
        .getOrElse(
          throw new UnsupportedOperationException(
            "Cannot encrypt symmetric key since asymmetric key is not found")
        )

      val cipher = getCipher(AES_TRANSFORMATION, Cipher.ENCRYPT_MODE, symmetricEncKey)

      val encrypted = cipher.doFinal(message)

      val out = new ByteArrayOutputStream()
      // No IV was passed to getCipher, so the provider chose one on init; its length must equal
      // IV_SIZE for decrypt to parse the layout.
      out.write(cipher.getIV)
      out.write(encryptedKeySize)
      out.write(encryptedKey)
      out.write(encrypted)

      Base64.getEncoder.encodeToString(out.toByteArray)
    }

  def decrypt(encrypted: String) = {
    def decryptSymmetricKey(encryptedKey: Array[Byte]) = {
      val asymmetricKey = asymmetricDecKey
        .getOrElse(
          throw new UnsupportedOperationException(
            "Cannot decrypt symmetric key since asymmetric key is not found")
        )

      val raw = getCipher(RSA_TRANSFORMATION, Cipher.DECRYPT_MODE, asymmetricKey).doFinal(encryptedKey)

      new SecretKeySpec(raw, SYMMETRIC_KEY_ALGORITHM)
    }

    Try {
      val buffer = ByteBuffer.wrap(Base64.getDecoder.decode(encrypted))

      val iv = buffer.getBytes(IV_SIZE)
      // The length prefix lets wrapped keys of any RSA size be read; a negative or oversized value
      // makes getBytes throw, which Try captures.
      val encryptedKeyLength = buffer.getInt
      val encryptedSymmetricKey = buffer.getBytes(encryptedKeyLength)
      // All bytes after the wrapped key are treated as AES ciphertext.
      val encryptedMessage = buffer.getBytes(buffer.remaining())

      val symmetricKey = decryptSymmetricKey(encryptedSymmetricKey)

      getCipher(AES_TRANSFORMATION, Cipher.DECRYPT_MODE, symmetricKey, Some(iv)).doFinal(encryptedMessage)
    }
  }

  private def getCipher(transformation: String,
                        mode: Int,
                        key: Key,
                        iv: Option[Array[Byte]] = None) = {
    val cipher = Cipher.getInstance(transformation)

    iv match {
      case Some(iv) => cipher.init(mode, key, new IvParameterSpec(iv))
      case None     => cipher.init(mode, key)
    }

    cipher
  }
}

private[v1] object DaldatixCipherV1Encryptor {
  private val IV_SIZE: Int = 16
  private val SYMMETRIC_KEY_ALGORITHM = "AES"
  private val SYMMETRIC_KEY_SIZE = 128
  private val RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding"
  private val AES_TRANSFORMATION = "AES/CBC/PKCS5Padding"

  def rsa(encryptionKey: Option[Array[Byte]], decryptionKey: Option[Array[Byte]]) = {
    val keyFactory = KeyFactory.getInstance("RSA")

    new DaldatixCipherV1Encryptor(
      encryptionKey.map(key => keyFactory.generatePublic(new X509EncodedKeySpec(key))),
      decryptionKey.map(key => keyFactory.generatePrivate(new PKCS8EncodedKeySpec(key)))
    )
  }

  def jks(rawKeyStore: Array[Byte], alias: String, password: String) = {
    val keyStore = KeyStore.getInstance("JKS")
    keyStore.load(new ByteArrayInputStream(rawKeyStore), password.toCharArray)

    // The public key comes from the alias's certificate and the private key from its key entry,
    // unlocked with the store password.
    val publicKey = keyStore.getCertificate(alias).getPublicKey
    val privateKey = keyStore.getKey(alias, password.toCharArray).asInstanceOf[PrivateKey]

    new DaldatixCipherV1Encryptor(Option(publicKey), Option(privateKey))
  }

  private[v1] implicit class ByteBufferHelper(buffer: ByteBuffer) {
    /**
     * Throws BufferUnderflowException when fewer than length bytes remain, and
     * NegativeArraySizeException for a negative length.
     */
    def getBytes(length: Int) = {
      val array = new Array[Byte](length)
      buffer.get(array)

      array
    }
  }
}
