/*
 * Looks up SNMP sysObjectID values in SnmpInterrogationDB, which starts with bundled data and can
 * take more entries as JSON streams. A lookup tries an exact entry first and then the longest
 * listed prefix, and a prefix lookup only uses entries marked is-prefix. A local agent's own
 * sysObjectID is also checked against the bundled data.
 */
package daldatix.collector.knowledge

import java.io.ByteArrayInputStream

import com.daldatix.server.snmp.{SNMPClient, SNMPVersion, SnmpAgent}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SnmpInterrogationDBTest {
  /**
   * Turns JSON text into the input stream that loadNewInterrogationData reads.
   */
  private def json(s: String) = new ByteArrayInputStream(s.getBytes("UTF-8"))

  /** the local agent's sysObjectID is recognised from the bundled data */
  @Test def recognisesLocalAgent(): Unit = {
    val agent = SnmpAgent.plain
    val session = new SNMPClient().getSession("127.0.0.1", agent.port, SNMPVersion.VERSION_2C, agent.v2c)
    // The session is closed in `finally`, even if the read fails.
    val sysObjectId = try session.getSingleValue("1.3.6.1.2.1.1.2.0").toString finally session.close()
    val info = new SnmpInterrogationDB().getInterrogationInfo(sysObjectId).get
    assertEquals(("net-snmp", Some("linux")), (info.vendor, info.model))
  }

  /** exact match first, else the longest listed prefix; unknown trees give None */
  @Test def lookupByExactAndPrefix(): Unit = {
    val db = new SnmpInterrogationDB
    // An exact entry carries the model.
    assertEquals(Some("linux"), db.getInterrogationInfo("1.3.6.1.4.1.8072.3.2.10").get.model)
    // No exact entry exists, so the prefix entry gives the vendor and no model.
    assertEquals(Some(("net-snmp", None)), db.getInterrogationInfo("1.3.6.1.4.1.8072.3.2.255").map(i => (i.vendor, i.model)))
    assertEquals(None, db.getInterrogationInfo("1.3.6.1.4.1.9.1.1"))
    // Loading returns None when it succeeds, and the new prefix entry serves the lookup that
    // returned None above.
    assertEquals(None, db.loadNewInterrogationData(json("""{"vendor":"Cisco","is-prefix":"TRUE","sys-object-id":"1.3.6.1.4.1.9"}""")))
    assertEquals("Cisco", db.getInterrogationInfo("1.3.6.1.4.1.9.1.1").get.vendor)
    // is-prefix must be TRUE or FALSE; any other value throws.
    assertThrows(classOf[RuntimeException], () => db.loadNewInterrogationData(json("""{"vendor":"x","is-prefix":"maybe","sys-object-id":"1"}""")))
    // main with no arguments must run without throwing.
    SnmpInterrogationDB.main(Array())
  }

  /** a shortened key only takes an entry marked is-prefix */
  @Test def shortenedKeysTakeOnlyPrefixEntries(): Unit = assertEquals(Some(("net-snmp", None)),
    new SnmpInterrogationDB().getInterrogationInfo("1.3.6.1.4.1.8072.3.2.10.7").map(i => (i.vendor, i.model)))
}
