package com.daldatix.dataobjects.net

import com.google.common.net.InetAddresses

import scala.util.Try

/**
 * An IPv4 or IPv6 network in CIDR notation, e.g. "10.0.0.0/8"; an address without a prefix length
 * stands for that single address.
 */
case class Subnet(cidr: String) {

  private val (network: Array[Byte], prefixLength: Int) = {
    val parts = cidr.trim.split("/", 2)
    val address = InetAddresses.forString(parts(0)).getAddress
    val length = if (parts.length == 2) parts(1).trim.toInt else address.length * 8
    require(length >= 0 && length <= address.length * 8, s"Invalid prefix length in subnet '$cidr'")
    (address, length)
  }

  /**
   * True when `ipAddress` is an address literal of the same family within this subnet. Host names
   * are never resolved, so they give false.
   */
  def isInRange(ipAddress: String): Boolean =
    Try(InetAddresses.forString(ipAddress.trim).getAddress).toOption.exists { address =>
      address.length == network.length && (0 until prefixLength).forall(bit => this.bit(address, bit) == this.bit(network, bit))
    }

  private def bit(bytes: Array[Byte], index: Int): Int = (bytes(index / 8) >> (7 - index % 8)) & 1
}
