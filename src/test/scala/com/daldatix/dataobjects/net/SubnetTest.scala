/*
 * Checks Subnet's range test for IPv4 and IPv6 prefixes, and HstoreReader's parsing of hstore text
 * into a map.
 */
package com.daldatix.dataobjects.net

import com.daldatix.cli.HstoreReader
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class SubnetTest {

  @Test def addressesInRange(): Unit = {
    val subnet = Subnet("10.1.2.0/23")
    // A /23 prefix spans two /24 blocks, so the last address of the second block is inside and the
    // address right after it is not.
    assertTrue(subnet.isInRange("10.1.3.255"))
    assertFalse(subnet.isInRange("10.1.4.0"))
    // An IPv6 address or a host name is never inside an IPv4 subnet; the result is false rather
    // than an error.
    assertFalse(subnet.isInRange("fe80::1"))
    assertFalse(subnet.isInRange("router.example"))
    assertTrue(Subnet("0.0.0.0/0").isInRange("127.0.0.1"))
    // A subnet given without a prefix length covers only its single address.
    assertTrue(Subnet("127.0.0.1").isInRange("127.0.0.1"))
    assertFalse(Subnet("127.0.0.1").isInRange("127.0.0.2"))
    assertTrue(Subnet("2001:db8::/32").isInRange("2001:db8:ffff::1"))
    assertThrows(classOf[IllegalArgumentException], () => Subnet("10.0.0.0/33"))
  }

  @Test def hstoreTags(): Unit = {
    // Keys and values may be quoted, with escaped quotes inside, or bare; NULL becomes null, and
    // pairs may be separated by a comma or by spaces alone.
    assertEquals(Map("os.name" -> "linux", "a \"b\"" -> "x, y", "bare" -> null, "k" -> "v"),
      HstoreReader.fromString(""""os.name"=>"linux", "a \"b\""=>"x, y" bare=>NULL k => v""").asScala.toMap)
    assertTrue(HstoreReader.fromString("  ").isEmpty)
    assertThrows(classOf[IllegalArgumentException], () => HstoreReader.fromString(""""key"="value""""))
  }
}
