/*
 * Checks that a link registered on `SocketHooker` rewrites the host a socket connects to, both for
 * `NetworkUtils.isPortOpen` and for a `HookableSocket` given an unresolved address. A link returns
 * the replacement host, or null when it leaves the address alone. The links are added to the
 * shared `SocketHooker` object, and these tests never remove them.
 */
package com.daldatix.io

import java.net.{InetAddress, InetSocketAddress, ServerSocket}

import com.daldatix.time.TimeSpan
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SocketHookerTest {
  @Test def isPortOpenConnectsToTheTranslatedAddress(): Unit = {
    val server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
    try {
      val to127002 = InetAddress.getByName("127.0.0.2")
      val utils = new NetworkUtils()
      // Nothing listens on 127.0.0.2 until a link sends it to 127.0.0.1.
      assertFalse(utils.isPortOpen(to127002, TimeSpan.fromSeconds(2), server.getLocalPort))
      // Registered only after the first probe, so that probe shows the port is closed without a
      // translation.
      SocketHooker.addChainLink(a => if (a == "127.0.0.2") "127.0.0.1" else null)
      assertTrue(utils.isPortOpen(to127002, TimeSpan.fromSeconds(2), server.getLocalPort))
    } finally server.close()
  }

  @Test def unresolvedEndpointIsTranslated(): Unit = {
    val server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
    val socket = new HookableSocket()
    try {
      SocketHooker.addChainLink(a => if (a == "collector-target.invalid") "127.0.0.1" else null)
      // `createUnresolved` skips DNS, and names under `.invalid` never resolve, so the connection
      // can only succeed through the link.
      socket.connect(InetSocketAddress.createUnresolved("collector-target.invalid", server.getLocalPort), 2000)
      assertTrue(socket.isConnected)
    } finally { socket.close(); server.close() }
  }
}
