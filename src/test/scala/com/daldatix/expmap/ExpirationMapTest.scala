/*
 * Checks ExpirationMap's expiry, which counts from each entry's last access, and the behaviour of
 * its key, entry and value iterators.
 */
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
    // At 800 ms, b is 800 ms old and has expired, while a, read at 400 ms, is only 400 ms past its
    // last access.
    assertEquals("[a]", map.keySet.toString)
    Thread.sleep(700)
    // After another 700 ms, a is also past its 600 ms life.
    assertTrue(map.isEmpty)
  }

  @Test def keyIteratorRemovesTheLastReturnedKey(): Unit = {
    val map = new ExpirationMap[String, Integer](60000)
    map.put("a", 1)
    map.put("b", 2)
    val it = map.keySet.iterator
    val first = it.next()
    assertTrue(it.hasNext)
    // remove deletes the key returned by the last next call, and the map's size drops with it.
    it.remove()
    assertFalse(map.containsKey(first))
    assertEquals(1, map.size)
  }

  @Test def entryAndValueIteratorsStayAtTheEnd(): Unit = {
    val map = new ExpirationMap[String, Integer](60000)
    map.put("a", 1)
    for (it <- Seq(map.entrySet.iterator, map.values.iterator)) {
      it.next()
      assertFalse(it.hasNext)
      // hasNext is called twice to show that it stays false and does not move the iterator.
      assertFalse(it.hasNext)
    }
  }
}
