package daldatix.collector

import java.net.{ServerSocket, URL}
import java.nio.file.{Files, Path}

import akka.actor.ActorSystem
import com.daldatix.boot.Environment
import com.daldatix.boot.config.TypesafeConfiguration
import com.daldatix.instrument.measures.EmptyMeasurer
import com.daldatix.ssh.TestSshd
import com.typesafe.config.ConfigFactory
import daldatix.collector.api.StandIn
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

import scala.concurrent.duration._
import scala.io.Source

/**
 * One collector, started as Collector.start does, against the stand-in and TestSshd; both are left
 * running until the JVM ends, since the collector's actor system can't be stopped from outside.
 */
object CollectorTest extends DefaultJsonProtocol {
  val standIn = new StandIn()(ActorSystem("collector-stand-in"))
  val kb: Path = Files.createTempDirectory("kb")
  val healthPort: Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
  val id = "it-collector"
  Collector.start(Environment("collector-test", new TypesafeConfiguration(ConfigFactory.parseString(
    s"""daldatix.path.home = "${Files.createTempDirectory("collector-home")}"
       |collector { id = $id, primary-ip = 127.0.0.1, knowledge-base.path = "$kb", http-server.port = $healthPort }
       |collector.actors.reporter.time-threshold-for-send = 1 second""".stripMargin).withFallback(standIn.config.underlying)), EmptyMeasurer))

  def body(line: JsObject): Map[String, JsValue] = line.fields("body").asJsObject.fields

  /** Queues a job of the given tasks and returns the tasks of its result. */
  def run(tasks: String*): Seq[Map[String, JsValue]] = {
    val jobId = standIn.server.queueJob(id, s"""{"tasks": [${tasks.mkString(",")}]}""".parseJson)
    val result = Iterator.continually(body(standIn.next("job_result", 2.minutes))).find(_("job_id") == JsString(jobId)).get
    result("tasks").convertTo[Seq[JsObject]].map(_.fields)
  }

  def placeCredentials(): Unit = assertEquals(JsTrue, run(s"""{"name": "place_all_credentials", "collector_id": "$id", "credentials_data": [
      {"id": 1, "name": "lab", "credentials": [{"type": "ssh_password", "username": "${TestSshd.user}", "password": "${TestSshd.password}", "description": "lab"}],
       "subnets": [{"id": 1, "subnet": "127.0.0.0/8"}]}]}""").head("success"))

  /** TestSshd's daemon again, on the default SSH port of a loopback address of its own. */
  lazy val sshOnPort22: String = {
    val ip = s"127.${util.Random.nextInt(250) + 1}.${util.Random.nextInt(250) + 1}.1"
    val config = TestSshd.dir.resolve("sshd22_config")
    Files.write(config, Source.fromFile(TestSshd.dir.resolve("sshd_config").toFile).getLines()
      .map(l => if (l.startsWith("ListenAddress")) s"ListenAddress $ip:22" else l.replace("sshd.pid", "sshd22.pid")).mkString("\n").getBytes)
    val daemon = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", config.toString).redirectErrorStream(true)
      .redirectOutput(TestSshd.dir.resolve("sshd22.log").toFile).start()
    sys.addShutdownHook(daemon.destroy())
    Thread.sleep(500)
    ip
  }

  def testInterrogation(ip: String): Map[String, JsValue] = run(s"""{"name": "test_interrogation", "ip_address": "$ip"}""").head

  def addDevice(deviceId: String): Seq[Map[String, JsValue]] = run(s"""{"name": "add_device", "device_info": {"device_id": "$deviceId", "ip_address": "127.0.0.1",
      "parameters": {"SSH_Port": {"name": "SSH_Port", "value": ${TestSshd.port}, "parameter_type": "int", "parameter_group": "Ssh"}}}}""")

}

class CollectorTest extends DefaultJsonProtocol {
  import CollectorTest._

  @Test def optionsAndPidFile(): Unit = {
    val pidFile = Files.createTempDirectory("run").resolve("collector.pid")
    Collector.initialize(new CollectorArgsParser().parseArgs(Seq("-p", pidFile.toString)).get)
    assertEquals(ProcessHandle.current().pid().toString, new String(Files.readAllBytes(pidFile)).trim)
    assertEquals(None, new CollectorArgsParser().parseArgs(Seq("--bogus")))
  }

  @Test def startsSaysHelloAndAnswersHealth(): Unit = {
    val first = body(standIn.next("hello"))
    assertEquals((JsString(id), JsString("127.0.0.1")), (first("id"), first("ip")))
    assertTrue(body(standIn.next("hello"))("request_id").convertTo[Int] > first("request_id").convertTo[Int])
    assertEquals("""{"attributes":[],"status":"UP"}""", Source.fromURL(new URL(s"http://127.0.0.1:$healthPort/health")).mkString)
  }

  @Test def addedSshDeviceIsInterrogatedAndMonitored(): Unit = {
    placeCredentials()
    assertEquals(JsTrue, addDevice("ssh-1").head("success"))
    val card = Iterator.continually(body(standIn.next("report_card", 2.minutes))("device_info").asJsObject.fields).find(_("device_id") == JsString("ssh-1")).get
    assertEquals(JsString("linux"), card("tags").asJsObject.fields("os.name"))
    val metrics = Iterator.continually(body(standIn.next("metrics", 2.minutes))("metrics").convertTo[Seq[JsObject]].map(_.fields("tags").asJsObject.fields))
      .find(_.exists(_("device-id") == JsString("ssh-1"))).get
    assertTrue(metrics.exists(_("im.name") == JsString("memory-total")))
    assertEquals(Seq(JsTrue), run("""{"name": "remove_device", "device_info": {"device_id": "ssh-1", "ip_address": "127.0.0.1"}}""").map(_("success")))
  }

  @Test def testInterrogationOfReachableAndUnreachableAddresses(): Unit = {
    placeCredentials()
    val reachable = testInterrogation(sshOnPort22)
    assertEquals(JsTrue, reachable("success"))
    assertEquals(JsString("linux"), reachable("result").asJsObject.fields("device_info").asJsObject.fields("tags").asJsObject.fields("os.name"))

    val unreachable = testInterrogation(sshOnPort22.dropRight(1) + "2")
    assertEquals(JsFalse, unreachable("success"))
    assertTrue(unreachable("result").compactPrint.contains("Failed to connect to server"), unreachable("result").compactPrint)
  }

  @Test def credentialSetsChangeWhatTheCollectorLogsInWith(): Unit = {
    placeCredentials()
    val wrong = s"""{"id": 1, "name": "lab", "credentials": [{"type": "ssh_password", "username": "${TestSshd.user}", "password": "wrong", "description": "lab"}],
      "subnets": [{"id": 1, "subnet": "127.0.0.0/8"}]}"""
    assertEquals(JsTrue, run(s"""{"name": "update_credentials", "collector_id": "$id", "credentials_data": $wrong}""").head("success"))
    assertEquals(JsFalse, testInterrogation(sshOnPort22)("success"))
    assertEquals(JsTrue, run(s"""{"name": "remove_credentials", "collector_id": "$id", "credentials_id": 1}""").head("success"))
    val none = testInterrogation(sshOnPort22)("result").compactPrint
    assertTrue(none.contains("No appropriate client found for operation SshInterrogationOperation"), none)
  }

  @Test def commandAddedToTheKnowledgeBaseIsUsedWithoutRestart(): Unit = {
    Files.write(kb.resolve("kb-reload-marker.ind"),
      """meta:
        |  name: kb-reload-marker
        |  type: monitoring
        |  interval: 10 seconds
        |  requires:
        |    equals: {os.name: linux}
        |steps:
        |  - remote: {ssh: "echo 7"}
        |    parse:
        |      awk: |
        |        { delete t; writeDoubleMetric("kb-reload-marker", t, "gauge", 10, $1) }
        |""".stripMargin.getBytes)
    Thread.sleep(2000)
    placeCredentials()
    assertEquals(JsTrue, addDevice("ssh-kb").head("success"))
    val marker = Iterator.continually(body(standIn.next("metrics", 2.minutes))("metrics").convertTo[Seq[JsObject]])
      .flatten.find(_.fields("tags").asJsObject.fields.get("im.name").contains(JsString("kb-reload-marker"))).get
    assertEquals(JsNumber(7), marker.fields("value"))
    run("""{"name": "remove_device", "device_info": {"device_id": "ssh-kb", "ip_address": "127.0.0.1"}}""")
  }
}
