package com.daldatix.ssh.utils

object Hex {
  /**
   * Lower-case hex digits of the bytes, two per byte.
   */
  def toHex(bytes: Array[Byte]): String = bytes.map(b => f"${b & 0xff}%02x").mkString
}
