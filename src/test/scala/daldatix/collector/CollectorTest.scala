/*
 * Exercises one running collector end to end: the companion object starts it once, against a
 * StandIn server and TestSshd, with a temporary knowledge base holding a CPU-usage resource
 * command. Helpers queue jobs through standIn.server, then read the JSON lines the server writes
 * into standIn.lines, skipping lines of other kinds, jobs or devices until a match turns up or the
 * wait runs out. Every test shares that collector and queue, so each test that adds a device uses
 * its own device id and removes the device at the end. Some tests clear the queue before waiting
 * for lines that must come after an action.
 */
package daldatix.collector

import java.net.{ServerSocket, URL}
import java.nio.file.{Files, Path}
import java.util.concurrent.TimeUnit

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
  /**
   * Object initialisation runs once per JVM, on first use, so the server, knowledge base,
   * collector and sshd are shared by every test that touches these members.
   */
  val standIn = new StandIn()(ActorSystem("collector-stand-in"))
  val kb: Path = Files.createTempDirectory("kb")
  /**
   * Binding port 0 yields a free port; the socket is closed at once so the collector's health
   * server can bind that port.
   */
  val healthPort: Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
  val id = "it-collector"
  /** A resource command on every linux device: its CPU usage is the number in this file, if any. */
  val usage: Path = TestSshd.remoteDir.toPath.resolve("usage")
  // Written before Collector.start so the knowledge base holds it at startup. The remote step
  // prints the usage file, or nothing when the file is missing, and awk writes its first field as
  // a cpu-usage gauge tagged resource-metric; the doubled dollar keeps the interpolator from
  // touching awk's $1.
  Files.write(kb.resolve("test-usage.ind"),
    s"""meta: {name: test-usage, type: monitoring, interval: 1 second, resource-command: true, requires: {equals: {os.name: linux}}}
       |steps:
       |  - remote: {ssh: "cat $usage 2>/dev/null || true"}
       |    parse: {awk: '{ delete t; t["resource-metric"] = "true"; writeDoubleMetric("cpu-usage", t, "gauge", 1, $$1) }'}
       |""".stripMargin.getBytes)
  // The collector's own settings are parsed first and StandIn's server port and trust store are
  // the fallback, so a key set here wins. With cpu-threshold 50 over a 2-second window checked
  // each second, a usage of 99 crosses the threshold and a usage of 1 falls back below it.
  Collector.start(Environment("collector-test", new TypesafeConfiguration(ConfigFactory.parseString(
    s"""daldatix.path.home = "${Files.createTempDirectory("collector-home")}"
       |collector { id = $id, primary-ip = 127.0.0.1, knowledge-base.path = "$kb", http-server.port = $healthPort }
       |collector.actors.reporter.time-threshold-for-send = 1 second
       |collector.resource-utilization { cpu-threshold = 50, sliding-time-window = 2 seconds, checking-frequency = 1 second }""".stripMargin).withFallback(standIn.config.underlying)), EmptyMeasurer))

  /**
   * Each line StandIn records is an object with time, kind, collector_id and body; this returns
   * the body's fields.
   */
  def body(line: JsObject): Map[String, JsValue] = line.fields("body").asJsObject.fields

  /** Queues a job of the given tasks and returns the tasks of its result. */
  def run(tasks: String*): Seq[Map[String, JsValue]] = {
    // Tasks are spliced in as JSON text; queueJob fills in job_id, task ids and timestamps, and
    // throws before queueing when the job can't be read as a Job.
    val jobId = standIn.server.queueJob(id, s"""{"tasks": [${tasks.mkString(",")}]}""".parseJson)
    // Results of other jobs are skipped. Each next call gets its own 2-minute limit and throws
    // AssertionError on timeout, so find returns only a match.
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
    // Copies sshd_config, replacing the ListenAddress line with ip:22 and renaming the pid file so
    // the two daemons don't write the same one.
    Files.write(config, Source.fromFile(TestSshd.dir.resolve("sshd_config").toFile).getLines()
      .map(l => if (l.startsWith("ListenAddress")) s"ListenAddress $ip:22" else l.replace("sshd.pid", "sshd22.pid")).mkString("\n").getBytes)
    // -D keeps sshd in the foreground, so this Process is the daemon and destroy stops it; -e
    // sends its log to stderr, which is merged into the log file.
    val daemon = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", config.toString).redirectErrorStream(true)
      .redirectOutput(TestSshd.dir.resolve("sshd22.log").toFile).start()
    sys.addShutdownHook(daemon.destroy())
    // Gives the daemon time to start listening before the address is handed out.
    Thread.sleep(500)
    ip
  }

  /**
   * Returns the single task result, with its success and result fields.
   */
  def testInterrogation(ip: String): Map[String, JsValue] = run(s"""{"name": "test_interrogation", "ip_address": "$ip"}""").head

  /** The next monitoring state change the device reports. */
  def stateOf(deviceId: String): Map[String, JsValue] = Iterator.continually(body(standIn.next("monitoring_state", 1.minute)))
    .find(_("device").asJsObject.fields("device_id") == JsString(deviceId)).get

  /** Runs a monitoring task on the device: whether it succeeded, and the monitoring state the device reported meanwhile. */
  def monitoringTask(deviceId: String, task: String, more: String = ""): (JsValue, JsValue) = {
    // `more` is pasted after device_info, so it must begin with a comma, as in `, "duration":
    // 3000`.
    val jobId = standIn.server.queueJob(id, s"""{"tasks": [{"name": "$task", "device_info": {"device_id": "$deviceId", "ip_address": "127.0.0.1"}$more}]}""".parseJson)
    // Raw lines are read instead of next because the job result and the state change may arrive in
    // either order; a one-minute empty poll fails the test.
    val seen = Iterator.continually(Option(standIn.lines.poll(1, TimeUnit.MINUTES)).getOrElse(fail(s"No answer to $task")))
      .scanLeft(Map[String, JsValue]()) { (seen, line) =>
        // scanLeft accumulates what was seen, e.g. Map(), then Map(action -> suspend), then both
        // keys; find stops at the first map holding both.
        val b = body(line)
        line.fields("kind") match {
          case JsString("job_result") if b("job_id") == JsString(jobId) => seen + ("success" -> b("tasks").convertTo[Seq[JsObject]].head.fields("success"))
          case JsString("monitoring_state") if b("device").asJsObject.fields("device_id") == JsString(deviceId) => seen + ("action" -> b("action"))
          case _ => seen
        }
      }.find(_.size == 2).get
    (seen("success"), seen("action"))
  }

  /**
   * `within` limits each next call, not the whole search; a missing metrics line throws
   * AssertionError.
   */
  def metricsOf(deviceId: String, within: FiniteDuration): Seq[JsObject] = Iterator.continually(body(standIn.next("metrics", within))("metrics").convertTo[Seq[JsObject]])
    .find(_.exists(_.fields("tags").asJsObject.fields.get("device-id").contains(JsString(deviceId)))).get

  /**
   * The SSH_Port parameter points the collector at TestSshd's port on 127.0.0.1.
   */
  def addDevice(deviceId: String): Seq[Map[String, JsValue]] = run(s"""{"name": "add_device", "device_info": {"device_id": "$deviceId", "ip_address": "127.0.0.1",
      "parameters": {"SSH_Port": {"name": "SSH_Port", "value": ${TestSshd.port}, "parameter_type": "int", "parameter_group": "Ssh"}}}}""")

}

class CollectorTest extends DefaultJsonProtocol {
  import CollectorTest._

  /**
   * parseArgs answers None for an unknown option; with -p, initialize writes this JVM's pid to the
   * file.
   */
  @Test def optionsAndPidFile(): Unit = {
    val pidFile = Files.createTempDirectory("run").resolve("collector.pid")
    Collector.initialize(new CollectorArgsParser().parseArgs(Seq("-p", pidFile.toString)).get)
    assertEquals(ProcessHandle.current().pid().toString, new String(Files.readAllBytes(pidFile)).trim)
    assertEquals(None, new CollectorArgsParser().parseArgs(Seq("--bogus")))
  }

  @Test def startsSaysHelloAndAnswersHealth(): Unit = {
    val first = body(standIn.next("hello"))
    assertEquals((JsString(id), JsString("127.0.0.1")), (first("id"), first("ip")))
    // A second hello with a larger request_id shows the collector keeps greeting with a rising
    // counter.
    assertTrue(body(standIn.next("hello"))("request_id").convertTo[Int] > first("request_id").convertTo[Int])
    assertEquals("""{"attributes":[],"status":"UP"}""", Source.fromURL(new URL(s"http://127.0.0.1:$healthPort/health")).mkString)
  }

  @Test def addedSshDeviceIsInterrogatedAndMonitored(): Unit = {
    placeCredentials()
    assertEquals(JsTrue, addDevice("ssh-1").head("success"))
    // The report card's os.name tag is what the knowledge-base commands' requires clause matches.
    val card = Iterator.continually(body(standIn.next("report_card", 2.minutes))("device_info").asJsObject.fields).find(_("device_id") == JsString("ssh-1")).get
    assertEquals(JsString("linux"), card("tags").asJsObject.fields("os.name"))
    val metrics = Iterator.continually(body(standIn.next("metrics", 2.minutes))("metrics").convertTo[Seq[JsObject]].map(_.fields("tags").asJsObject.fields))
      .find(_.exists(m => m("device-id") == JsString("ssh-1") && m("im.name") == JsString("memory-total")))
    // Memory and load average may reach the server in separate batches; no memory batch fails in next().
    assertTrue(metrics.isDefined)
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
    // Replacing set 1 with a wrong password makes login fail; removing it leaves no client for the
    // address at all.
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
    // Time for the running collector to pick up the new file.
    Thread.sleep(2000)
    placeCredentials()
    assertEquals(JsTrue, addDevice("ssh-kb").head("success"))
    // flatten turns batches into single samples; the value 7 is echo's output as parsed by awk.
    val marker = Iterator.continually(body(standIn.next("metrics", 2.minutes))("metrics").convertTo[Seq[JsObject]])
      .flatten.find(_.fields("tags").asJsObject.fields.get("im.name").contains(JsString("kb-reload-marker"))).get
    assertEquals(JsNumber(7), marker.fields("value"))
    run("""{"name": "remove_device", "device_info": {"device_id": "ssh-kb", "ip_address": "127.0.0.1"}}""")
  }

  @Test def monitoringTasksTakeEffectAndAreReported(): Unit = {
    // A usage of 1 stays under threshold 50, so the guard doesn't suspend monitoring during these
    // checks.
    Files.write(usage, "1".getBytes)
    placeCredentials()
    assertEquals(JsTrue, addDevice("ssh-tasks").head("success"))
    metricsOf("ssh-tasks", 2.minutes)
    // A suspend with a 3000 ms duration ends by itself, so the next state change is a resume with
    // no task sent.
    assertEquals((JsTrue, JsString("suspend")), monitoringTask("ssh-tasks", "suspend_monitoring", """, "duration": 3000"""))
    assertEquals(JsString("resume"), stateOf("ssh-tasks")("action"))
    assertEquals((JsTrue, JsString("suspend")), monitoringTask("ssh-tasks", "suspend_monitoring"))
    assertEquals((JsTrue, JsString("resume")), monitoringTask("ssh-tasks", "resume_monitoring"))
    assertEquals((JsTrue, JsString("suspend")), monitoringTask("ssh-tasks", "suspend_monitoring"))
    assertEquals((JsTrue, JsString("resume")), monitoringTask("ssh-tasks", "start_monitoring"))
    assertEquals(JsTrue, run("""{"name": "stop_monitoring", "device_info": {"device_id": "ssh-tasks", "ip_address": "127.0.0.1"}}""").head("success"))
    Thread.sleep(2000)
    standIn.lines.clear()
    // After stop_monitoring, old lines are dropped and no metrics batch for the device may arrive
    // within 4 seconds; metricsOf's AssertionError is the pass condition.
    assertThrows(classOf[AssertionError], () => metricsOf("ssh-tasks", 4.seconds))
    run("""{"name": "remove_device", "device_info": {"device_id": "ssh-tasks", "ip_address": "127.0.0.1"}}""")
  }

  @Test def resourceGuardSuspendsAndResumesAndReports(): Unit = {
    Files.write(usage, "99".getBytes)
    placeCredentials()
    assertEquals(JsTrue, addDevice("ssh-guard").head("success"))
    val suspended = stateOf("ssh-guard")
    assertEquals(JsString("suspend"), suspended("action"))
    // Exactly one reason is expected, the CPU average.
    assertEquals(Seq(JsString("Cpu average")), suspended("reasons").convertTo[Seq[JsObject]].map(_.fields("resource")))
    Files.write(usage, "1".getBytes)
    assertEquals(JsString("resume"), stateOf("ssh-guard")("action"))
    run("""{"name": "remove_device", "device_info": {"device_id": "ssh-guard", "ip_address": "127.0.0.1"}}""")
  }

  @Test def restartCollectorIsAnsweredAndSaysHelloAgain(): Unit = {
    // Drops older hellos, so a request_id of 0 found below can come only from the new root.
    standIn.lines.clear()
    assertEquals(JsTrue, run(s"""{"name": "restart_collector", "collector_id": "$id"}""").head("success"))
    // The new root's heartbeat counts from 0 again.
    Iterator.continually(body(standIn.next("hello", 1.minute))).find(_("request_id") == JsNumber(0)).get
  }

  @Test def collectorBacksOffWhileTheServerIsAwayAndKeepsItsDevicesAndCredentials(): Unit = {
    Files.write(usage, "1".getBytes)
    placeCredentials()
    assertEquals(JsTrue, addDevice("ssh-away").head("success"))
    metricsOf("ssh-away", 2.minutes)
    // Closes the server port for 15 seconds, so the collector's calls fail meanwhile.
    standIn.pause(15.seconds)
    // Once the server is back the collector says hello again, with its devices and credentials.
    standIn.lines.clear()
    // Read after clearing, so this hello was sent after the pause.
    standIn.next("hello", 2.minutes)
    metricsOf("ssh-away", 1.minute)
    // Succeeding here shows the credentials outlived the outage.
    assertEquals(JsTrue, testInterrogation(sshOnPort22)("success"))
    run("""{"name": "remove_device", "device_info": {"device_id": "ssh-away", "ip_address": "127.0.0.1"}}""")
  }

  @Test def twoTestInterrogationsOfTheSameAddressAreBothAnswered(): Unit = {
    placeCredentials()
    val task = s"""{"name": "test_interrogation", "ip_address": "$sshOnPort22"}"""
    // Two identical tasks in one job; each must get its own true result.
    assertEquals(Seq(JsTrue, JsTrue), run(task, task).map(_("success")))
  }
}
