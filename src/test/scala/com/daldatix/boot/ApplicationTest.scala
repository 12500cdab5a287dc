/*
 * Boots a minimal Application through its main method and checks the environment handed to start:
 * the home directory from a system property, the merged configuration, the pid file, the profiling
 * metrics registry and file logging. The test app keeps that environment in a var so the
 * assertions can run after main returns.
 */
package com.daldatix.boot

import java.nio.file.{Files, Path}

import com.daldatix.instrument.measures.ActiveMetricMeasuerer
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

class ApplicationTest {

  object TestApp extends Application[Path] {
    var started: Option[Environment] = None

    override def appName: String = "test-app"

    override def parseArgs(args: Array[String]): Option[Path] = args.headOption.map(java.nio.file.Paths.get(_))

    /**
     * The run directory under the temporary home is not created by the test, so the pid file has
     * to be written without it existing beforehand.
     */
    override def initialize(pidFile: Path): Unit = com.daldatix.env.PidFile.create(pidFile, true)

    override def start(environment: Environment): Unit = started = Some(environment)
  }

  @Test def bootsWithEnvironment(): Unit = {
    val home = Files.createTempDirectory("app-home")
    val pidFile = home.resolve("run/app.pid")
    System.setProperty("daldatix.path.home", home.toString)
    // Caches are dropped before and after the boot, so this boot reads the home property set just
    // above and later tests do not see it.
    ConfigFactory.invalidateCaches()
    try TestApp.main(Array(pidFile.toString))
    finally { System.clearProperty("daldatix.path.home"); ConfigFactory.invalidateCaches() }

    val env = TestApp.started.get
    assertEquals(home.toFile, env.daldatixHome)
    assertTrue(Files.isDirectory(home.resolve("logs/metricRegistry")))
    // reference.conf is read along with the -D value
    assertEquals(256, env.config.getInt("daldatix.rest-client.requests-queue-size"))
    // The pid file holds exactly this process's id, with nothing after it.
    assertEquals(ProcessHandle.current().pid().toString, new String(Files.readAllBytes(pidFile)))

    val registry = env.profilingMetricMeasurer.asInstanceOf[ActiveMetricMeasuerer].registry
    assertTrue(registry.getNames.asScala.contains("jvm.memory.heap.used"))
    assertTrue(registry.getNames.asScala.contains("jvm.cpu.available-processors"))
    // read without reflection into the JDK's internal classes, which Java 17 refuses
    assertTrue(registry.getGauges.get("jvm.filedescriptor").getValue.asInstanceOf[Double] > 0)

    LoggerFactory.getLogger("daldatix").info("logged under the logs directory")
    // Log output goes to daldatix.log under the home's logs directory, and the message is looked
    // up in that file.
    assertTrue(new String(Files.readAllBytes(home.resolve("logs/daldatix.log"))).contains("logged under the logs directory"))
  }
}
