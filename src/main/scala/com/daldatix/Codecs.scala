/*
 * Wraps Apache Commons Codec digests and hex conversion and the JDK Base64 coders in static
 * helpers. Digests come back as hex strings, and encoding uses the URL-safe alphabet.
 */
package com.daldatix

import java.nio.charset.Charset
import java.util.Base64

object Codecs{

	def sha1(bytes: Array[Byte]) = org.apache.commons.codec.digest.DigestUtils.sha1Hex(bytes)
	def md5(bytes: Array[Byte]) = org.apache.commons.codec.digest.DigestUtils.md5Hex(bytes)

	def md5(string: String) = org.apache.commons.codec.digest.DigestUtils.md5Hex(string)
	def sha1(text : String) = org.apache.commons.codec.digest.DigestUtils.sha1Hex(text)

	def toHex(array: Array[Byte]) = org.apache.commons.codec.binary.Hex.encodeHex(array)
	def toHexString(array: Array[Byte]) = org.apache.commons.codec.binary.Hex.encodeHexString(array)
	/**
	 * Throws a DecoderException if the input has odd length or any non-hex character.
	 */
	def hexStringToByte(hexString: String) = org.apache.commons.codec.binary.Hex.decodeHex(hexString.toCharArray())

    private val UTF8 = Charset.forName("UTF-8")
    private lazy val encoder = Base64.getUrlEncoder()
    private lazy val decoder = Base64.getUrlDecoder()
    private lazy val decoderNonSafe = Base64.getDecoder()

    def base64Encode(value: Array[Byte]): Array[Byte] = encoder.encode(value)

    def base64Decode(value: Array[Byte]): Array[Byte] = decoder.decode(value)
    def base64Decode(value: String): Array[Byte] = decoder.decode(value)
    def base64DecodeString(value: String) = new String(base64Decode(value), UTF8)
    // Uses the standard alphabet with '+' and '/' instead of the URL-safe '-' and '_'.
    def base64DecodeNoSafe(value: String): Array[Byte] = decoderNonSafe.decode(value)

    // Drops padding, so the single byte 0x01 gives "AQ" rather than "AQ==".
    def base64EncodeString(value: Array[Byte]) : String = encoder.encodeToString(value).replaceAll("=", "")
    def base64EncodeString(value: String): String = base64EncodeString(value.getBytes(UTF8))
}
