package com.daldatix.expmap

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ExpirationMapTest {
  @Test def entriesExpireAfterTheirLastAccess(): Unit = {
    val map = new ExpirationMap[String, Integer](600)
    map.put("a", 1)
    map.put("b", 2)
    Thread.sleep(400)
    assertEquals(1, map.get("a")) // slides a's expiry
    Thread.sleep(400)
    assertEquals("[a]", map.keySet.toString)
    Thread.sleep(700)
    assertTrue(map.isEmpty)
  }
}
