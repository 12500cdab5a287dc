package com.daldatix.server.snmpintegration

import java.math.BigInteger

import com.daldatix.server.snmp.{SNMPException, SnmpAgent}
import com.daldatix.server.snmpintegration.StorageUnit.StorageType
import com.daldatix.server.snmpintegration.hostresources.vendor._
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.io.Source

class HostResourcesTest {

  /** default reader on net-snmp: date, storage, CPU (from UCD idle) and RAM over v1 and v2c */
  @Test def defaultReader(): Unit = {
    val agent = SnmpAgent.plain
    for (creds <- Seq(agent.v1, agent.v2c)) {
      val hr = new DefaultHostResourcesSnmpDeviceIntegrationPoint("127.0.0.1", agent.port, creds)
      try {
        assertTrue(math.abs(hr.getSystemDate.getMillis - DateTime.now.getMillis) < 5000)
        val ram = hr.getStorageUnits.filter(_.getStorageType == StorageType.Ram)
        assertEquals(Seq("Physical memory"), ram.map(_.getStorageDescription).toSeq)
        assertEquals(100 - 80, hr.getCpuUsage) // ssCpuIdle is 80
        val memTotalKb = Source.fromFile("/proc/meminfo").getLines.find(_.startsWith("MemTotal:")).get.split("\\s+")(1)
        assertEquals(new BigInteger(memTotalKb), hr.getOsMemoryTotal) // hrStorage units of 1024 bytes
        assertTrue(hr.getOsMemoryInUse.signum > 0 && hr.getOsMemoryInUse.compareTo(hr.getOsMemoryTotal) <= 0)
      } finally hr.close()
    }
  }

  /** vendor readers on OIDs the agent fakes with override lines */
  @Test def vendorReaders(): Unit = {
    val agent = SnmpAgent.vendors
    def open[T <: DefaultHostResourcesSnmpDeviceIntegrationPoint](f: (String, Int) => T): T = f("127.0.0.1", agent.port)
    val cp = open(new CheckpointHostResourcesSnmpDeviceIntegrationPoint(_, _, agent.v2c))
    assertEquals(12, cp.getCpuUsage) // (10 + 15) / 2 over the multiProcTable rows
    val fg = open(new FortinetHostResourcesSnmpDeviceIntegrationPoint(_, _, agent.v2c))
    assertEquals(42, fg.getCpuUsage)
    assertEquals(BigInteger.valueOf(33554432), fg.getOsMemoryTotal)
    assertEquals(BigInteger.valueOf(33554432L * 70 / 100), fg.getOsMemoryInUse) // 32 GB at 70%: past the int range
    val junos = open(new JunosHostResourcesSnmpDeviceIntegrationPoint(_, _, agent.v1))
    assertEquals(15, junos.getCpuUsage)
    assertEquals(BigInteger.valueOf(2048), junos.getOsMemoryTotal)
    assertEquals(BigInteger.valueOf(512), junos.getOsMemoryInUse) // 25% of 2048 MB
    val ipso = open(new IpsoHostResourcesSnmpDeviceIntegrationPoint(_, _, agent.v1))
    assertEquals(33, ipso.getCpuUsage)
    Seq(cp, fg, junos, ipso).foreach(_.close())
  }

  /** an 8-byte hrSystemDate, without time zone, is read as local time */
  @Test def systemDateWithoutTimeZone(): Unit = {
    val hr = new DefaultHostResourcesSnmpDeviceIntegrationPoint("127.0.0.1", SnmpAgent.vendors.port, SnmpAgent.vendors.v2c)
    try assertEquals(new DateTime(2026, 12, 15, 10, 30, 0), hr.getSystemDate) finally hr.close()
  }

  /** an hrSystemDate shorter than 8 octets fails as an SNMP error, like a missing one */
  @Test def shortSystemDate(): Unit = {
    val agent = new SnmpAgent(Seq(".1.3.6.1.2.1.25.1.2.0 octet_str 0x07EA0C0F"))
    val hr = new DefaultHostResourcesSnmpDeviceIntegrationPoint("127.0.0.1", agent.port, agent.v2c)
    try assertTrue(assertThrows(classOf[RuntimeException], () => hr.getSystemDate).getCause.isInstanceOf[SNMPException])
    finally hr.close()
  }

  /** a vendor reader gives null where the device has none of its OIDs */
  @Test def missingVendorOidsGiveNull(): Unit = {
    val agent = SnmpAgent.plain
    val cp = new CheckpointHostResourcesSnmpDeviceIntegrationPoint("127.0.0.1", agent.port, agent.v2c)
    val fg = new FortinetHostResourcesSnmpDeviceIntegrationPoint("127.0.0.1", agent.port, agent.v1)
    try {
      assertNull(cp.getCpuUsage)
      assertNull(fg.getOsMemoryInUse)
    } finally { cp.close(); fg.close() }
  }
}
