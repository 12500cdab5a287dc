package com.daldatix.server.snmp

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class SNMPSessionTest {
  private val agent = SnmpAgent.plain

  private def withSession[T](creds: SNMPCredentials)(f: SNMPSession => T): T = {
    val s = new SNMPClient().getSession("127.0.0.1", agent.port, creds.getVersion, creds)
    try f(s) finally s.close()
  }

  /** get, walk and table read, the same over v1 and v2c */
  @Test def getWalkAndTableOverV1AndV2c(): Unit = for (creds <- Seq(agent.v1, agent.v2c)) withSession(creds) { s =>
    assertEquals("1.3.6.1.4.1.8072.3.2.10", s.getSingleValue("1.3.6.1.2.1.1.2.0").toString)
    assertTrue(s.getOctetString("1.3.6.1.2.1.1.1.0").startsWith("Linux"))
    assertTrue(s.getLong("1.3.6.1.2.1.1.3.0") > 0) // sysUpTime, TimeTicks
    assertEquals(80, s.getInteger("1.3.6.1.4.1.2021.11.11.0"))
    assertEquals("1.3.6.1.2.1.1.2.0", s.getNextValue("1.3.6.1.2.1.1.1.0").oid.toDottedString)

    val descrs = s.getColumn("1.3.6.1.2.1.25.2.3.1.3").asScala.map(_.toString)
    assertTrue(descrs.contains("Physical memory"), descrs.toString)

    val table = s.getTable("1.3.6.1.2.1.25.2.3.1", Array("3", "5"))
    assertEquals(descrs.size, table.size())
    val ram = table.getRows.asScala.find(_.get("3").toString == "Physical memory").get
    assertEquals("1", ram.get("InstanceID").toString)
    assertEquals(SNMPValue.TYPE_INTEGER, ram.get("5").getType)
  }

  /** type-checked reads and missing OIDs throw SNMPException, over both versions */
  @Test def wrongTypesAndMissingOidsThrow(): Unit = for (creds <- Seq(agent.v1, agent.v2c)) withSession(creds) { s =>
    assertThrows(classOf[SNMPException], () => s.getLong("1.3.6.1.2.1.1.1.0"))
    assertThrows(classOf[SNMPException], () => s.getInteger("1.3.6.1.4.1.9.2.1.57.0"))
    assertThrows(classOf[MIBLookupException], () => s.getSingleValue("sysDescr.0"))
  }

  /** a v1 get of an OID the agent lacks fails as over v2c instead of giving a Null value */
  @Test def v1GetOfAMissingOidFails(): Unit = withSession(agent.v1) { s =>
    assertThrows(classOf[MIBLookupException], () => s.getSingleValue("1.3.6.1.2.1.1.99.0"))
  }

  /** credentials kept in the credentials store open the matching session */
  @Test def storedCredentialsOpenSessions(): Unit = {
    val stored = new com.daldatix.server.utils.ssh.credentials.snmp.SNMPv2cCredentials("public", null)
    val creds = SNMPV1Credentials.from(stored)
    assertEquals(SNMPVersion.VERSION_2C, creds.getVersion)
    assertEquals(500L, creds.getTimeout)
    withSession(creds)(s => assertTrue(s.isInstanceOf[SNMPV2cSession]))
    assertThrows(classOf[SNMPException], () => new SNMPClient().getSession("127.0.0.1", agent.port, SNMPVersion.VERSION_3, creds))
  }
}
