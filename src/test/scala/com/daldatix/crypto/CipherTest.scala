/*
 * Round-trips data through the public-key cipher and the LZ4 compressor, and checks that each one
 * rejects input it cannot read.
 */
package com.daldatix.crypto

import com.daldatix.compression.LZ4Compressor
import com.daldatix.crypto.v1.DaldatixCipherV1
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

class CipherTest {

  @Test def privateKeyDecryptsWhatThePublicKeyEncrypted(): Unit = {
    val message = """{"metrics":[{"im.name":"cpu-usage","value":42.5}]}""" * 20
    // The encrypted output is a JSON envelope: v names the cipher version and e carries the
    // payload.
    val encrypted = RootDaldatixCipher(DaldatixCipherV1.default()).encrypt(message).get
    val fields = encrypted.parseJson.asJsObject.fields
    assertEquals(JsString("1"), fields("v"))
    assertEquals(message, CipherUtils.load().decrypt(encrypted).get)
    // the public key store holds no private key
    val JsString(payload) = fields("e")
    assertTrue(DaldatixCipherV1.default().decrypt(payload).isFailure)
  }

  @Test def lz4RoundTripAndCorruptHeader(): Unit = {
    val compressor = new LZ4Compressor
    val text = "interface eth0 up\n" * 100
    val compressed = compressor.compress(text).get
    // A hundred repeats of one line must shrink to under a quarter of the text's length.
    assertTrue(compressed.length < text.length / 4)
    assertEquals(text, compressor.decompress(compressed).get)
    // Overwriting the first byte breaks the header, so decompression must fail rather than return
    // text.
    compressed(0) = 0x7f
    assertTrue(compressor.decompress(compressed).isFailure)
  }
}
