package com.daldatix.crypto

import scala.util.{Success, Try}

/**
  * This implementation of DaldatixCipher is not intended to perform any actual encryption.
  */
object NoopDaldatixCipher extends VersionedDaldatixCipher {
  override def version: String = "NOOP"
  /**
   * Always succeeds with an empty string, whatever the input.
   */
  override def encrypt(message: String): Try[String] = Success("")
  override def decrypt(message: String) = Success("")
}
