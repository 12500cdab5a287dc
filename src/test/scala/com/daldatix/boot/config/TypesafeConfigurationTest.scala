/*
 * Checks how TypesafeConfigurationFactory layers system properties, the given properties and the
 * bundled defaults, then the typed getters of the configuration it returns, and finally how update
 * and set change that configuration.
 */
package com.daldatix.boot.config

import com.typesafe.config.{ConfigException, ConfigFactory}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.duration._

class TypesafeConfigurationTest {

  @Test def layersAndLoaders(): Unit = {
    System.setProperty("collector.http-server.port", "9000")
    ConfigFactory.invalidateCaches()
    val properties = Map("collector.http-server.port" -> "8000", "akka.bind-timeout" -> "2s")
    // With the flag true, the system property's 9000 wins over the given 8000; with it false, the
    // given map wins. The property is cleared in finally whatever happens.
    val withSystem = try new TypesafeConfigurationFactory(getClass.getClassLoader, properties, true).currentConfiguration()
      finally { System.clearProperty("collector.http-server.port"); ConfigFactory.invalidateCaches() }
    val withoutSystem = new TypesafeConfigurationFactory(getClass.getClassLoader, properties, false).currentConfiguration()

    assertEquals(9000, withSystem.getInt("collector.http-server.port"))
    assertEquals(8000, withoutSystem.get[Int]("collector.http-server.port"))
    assertEquals(2.seconds, withoutSystem.getDuration("akka.bind-timeout"))
    // This value comes from the bundled defaults, not the given map, and getMillis converts the
    // duration to milliseconds.
    assertEquals(30000L, withoutSystem.getMillis("command-runner.command-step-timeout"))
    assertEquals(90.0, withoutSystem.get[Double]("collector.resource-utilization.cpu-threshold"))
    // getOptional gives None for a missing key, but throws WrongType when the key holds a value of
    // another type, as two lines below shows.
    assertEquals(None, withoutSystem.getOptional[Int]("collector.heartbeat.retries-count"))
    assertEquals("INFO", withoutSystem.getAndValidate("daldatix.log.level", Set("INFO", "DEBUG")))
    // getAndValidate throws BadValue when the value is not in the allowed set.
    assertThrows(classOf[ConfigException.BadValue], () => withoutSystem.getAndValidate("daldatix.log.level", Set("DEBUG")))
    assertThrows(classOf[ConfigException.WrongType], () => withoutSystem.getOptional[Int]("daldatix.log.level"))
  }

  @Test def updateAndSet(): Unit = {
    val factory = new TypesafeConfigurationFactory(getClass.getClassLoader, Map.empty, false)
    // update merges over the current configuration, so the defaults stay next to the new port,
    // whereas set replaces everything and leaves only a.b.
    factory.update(ConfigFactory.parseString("collector.http-server.port = 1"))
    assertEquals(1, factory.currentConfiguration().getInt("collector.http-server.port"))
    assertTrue(factory.currentConfiguration().has("command-runner.interrogation-timeout"))
    factory.set(ConfigFactory.parseString("a.b = 1"))
    assertEquals(Set("a.b"), factory.currentConfiguration().keys)
    // keys lists full paths, while subKeys lists only top-level names.
    assertEquals(Set("a"), factory.currentConfiguration().subKeys)
  }
}
