package com.daldatix.syslog

import java.net.{DatagramPacket, DatagramSocket, InetAddress, ServerSocket}
import java.nio.charset.StandardCharsets.UTF_8

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SyslogClientTest {
  private val line = """<130>1 \d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}[+-]\d\d:\d\d \S+ app \d+ ID1 \[origin software="te\\"st\\\]"\] hello"""

  private def data = {
    val e = new SDElement("origin")
    e.addSDParam(new SDParam("software", "te\"st]"))
    val d = new StructuredData
    d.addElement(e)
    d
  }

  @Test def sendsOneDatagramOverUdp(): Unit = {
    val server = new DatagramSocket(0, InetAddress.getLoopbackAddress)
    try {
      server.setSoTimeout(5000)
      val client = new SyslogClient()
      client.addTransport(new UDPTransport("127.0.0.1", server.getLocalPort))
      client.log(Facility.LOCAL0, Severity.CRITICAL, "app", "ID1", data, "hello")
      val packet = new DatagramPacket(new Array[Byte](2048), 2048)
      server.receive(packet)
      val text = new String(packet.getData, 0, packet.getLength, UTF_8)
      assertTrue(text.matches(line), text)
    } finally server.close()
  }

  @Test def framesByOctetCountingOverTcp(): Unit = {
    val server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress)
    try {
      val transport = new TCPTransport("127.0.0.1", server.getLocalPort)
      val client = new SyslogClient()
      client.addTransport(transport)
      client.log(Facility.LOCAL0, Severity.CRITICAL, "app", "ID1", data, "hello")
      client.log(Facility.KERNEL, Severity.DEBUG, "app", null, null, null)
      transport.close()
      val text = new String(server.accept().getInputStream.readAllBytes(), UTF_8)
      val first = text.takeWhile(_ != ' ')
      val msg1 = text.substring(first.length + 1, first.length + 1 + first.toInt)
      assertTrue(msg1.matches(line), text)
      val rest = text.substring(first.length + 1 + first.toInt)
      assertTrue(rest.matches("""\d+ <7>1 \S+ \S+ app \d+ - -"""), rest)
    } finally server.close()
  }
}
