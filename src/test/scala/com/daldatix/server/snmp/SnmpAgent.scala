package com.daldatix.server.snmp

import java.net.DatagramSocket
import java.nio.file.Files

/**
 * Debian's net-snmp agent on a free loopback UDP port, community "public" seeing the whole tree;
 * `override` lines fake vendor OIDs. Started once per JVM per config, stopped at JVM exit.
 */
class SnmpAgent(overrides: Seq[String]) {
  val port: Int = { val s = new DatagramSocket(0); try s.getLocalPort finally s.close() }
  private val dir = Files.createTempDirectory("snmpd")
  Files.write(dir.resolve("snmpd.conf"), ("rocommunity public 127.0.0.1" +: overrides.map("override " + _)).mkString("\n").getBytes)
  private val pb = new ProcessBuilder("/usr/sbin/snmpd", "-f", "-Lo", "-C", "-c", dir.resolve("snmpd.conf").toString, s"udp:127.0.0.1:$port")
  pb.environment().put("SNMP_PERSISTENT_DIR", dir.resolve("persist").toString)
  pb.environment().put("MIBS", "")
  private val process = pb.redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile).start()
  sys.addShutdownHook(process.destroy())

  def v1: SNMPV1Credentials = new SNMPV1Credentials("public", 1, 1000)
  def v2c: SNMPV2cCredentials = new SNMPV2cCredentials("public", 1, 1000)

  // ready once sysObjectID answers
  private val deadline = System.currentTimeMillis() + 15000
  while (!answers && System.currentTimeMillis() < deadline) Thread.sleep(200)

  private def answers: Boolean = try {
    val s = new SNMPClient().getSession("127.0.0.1", port, SNMPVersion.VERSION_2C, v2c)
    try s.getSingleValue("1.3.6.1.2.1.1.2.0").getType == SNMPValue.TYPE_OID finally s.close()
  } catch { case _: SNMPException => false }
}

object SnmpAgent {
  /** ssCpuIdle fixed at 80 (the real value is not ready for the first minute). */
  lazy val plain = new SnmpAgent(Seq(".1.3.6.1.4.1.2021.11.11.0 integer 80"))

  /** Check Point, Fortinet, Junos and IPSO OIDs, and an 8-byte hrSystemDate. */
  lazy val vendors = new SnmpAgent(Seq(
    ".1.3.6.1.4.1.2620.1.6.7.5.1.1.1 unsigned 1", ".1.3.6.1.4.1.2620.1.6.7.5.1.1.2 unsigned 2",
    ".1.3.6.1.4.1.2620.1.6.7.5.1.5.1 unsigned 10", ".1.3.6.1.4.1.2620.1.6.7.5.1.5.2 unsigned 15",
    ".1.3.6.1.4.1.12356.101.4.1.3.0 unsigned 42", ".1.3.6.1.4.1.12356.101.4.1.4.0 unsigned 70",
    ".1.3.6.1.4.1.12356.101.4.1.5.0 unsigned 33554432",
    ".1.3.6.1.4.1.2636.3.1.13.1.8.9.1.0.0 unsigned 15", ".1.3.6.1.4.1.2636.3.1.13.1.15.9.1.0.0 integer 2048",
    ".1.3.6.1.4.1.2636.3.1.13.1.11.9.1.0.0 unsigned 25",
    ".1.3.6.1.2.1.25.3.3.1.2.1.0 integer 33",
    ".1.3.6.1.2.1.25.1.2.0 octet_str 0x07EA0C0F0A1E0000")) // hrSystemDate 2026-12-15 10:30:00.0, no zone
}
