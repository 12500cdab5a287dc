package daldatix.collector.actors

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import akka.actor.{Actor, ActorSystem, Props, Status}
import akka.pattern.ask
import akka.stream.ActorMaterializer
import akka.util.Timeout
import com.daldatix.boot.config.{TypesafeConfiguration, TypesafeConfigurationFactory}
import com.daldatix.collector.InterrogationReportCard
import com.daldatix.collector.InterrogationReportCard.InterrogationReportCardFailure
import com.daldatix.collector.clients.{CredentialSet, SshUsernamePasswordCredentials, SubnetWithId}
import com.daldatix.collector.taskmanager._
import com.daldatix.dataobjects.net.Subnet
import com.daldatix.device.{DeviceInfo, IntDeviceParameter, ParameterGroup}
import com.daldatix.instrument.measures.EmptyMeasurer
import com.daldatix.metrics.DoubleMetric
import com.daldatix.ssh.TestSshd
import com.typesafe.config.ConfigFactory
import daldatix.collector.CollectionProperties
import daldatix.collector.actors.credentials.CredentialsManager
import daldatix.collector.actors.credentials.messages.{CredentialsList, CredentialsSetUpdated, GetCredentialsForDevice, UpdateCredentialsSet}
import daldatix.collector.actors.helper.JobExecutor
import daldatix.collector.actors.interrogation.{FullInterrogation, InterrogationTestManager}
import daldatix.collector.actors.messages.{CollectionCommandResultMessage, CollectionCommandSuccess, InterrogateDevice}
import daldatix.collector.api.StandIn
import daldatix.collector.clients.{CollectorClientActors, SshConfig}
import daldatix.collector.commands.execution.InterrogationCommandExecutionResult
import daldatix.collector.device.CollectorDeviceStore
import daldatix.collector.knowledge.{CollectorCommands, KnowledgeBaseFactory}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import scala.collection.JavaConverters._
import scala.concurrent.{Await, Future}
import scala.concurrent.duration._
import scala.reflect.ClassTag
import spray.json._

/**
 * The collector's actors as CollectorRoot joins them, with a probe in the reporter's place, run
 * through the JobExecutor against the local SSH device.
 */
class CollectorActorsTest {
  implicit val system: ActorSystem = ActorSystem("actors-test")
  implicit val materializer: ActorMaterializer = ActorMaterializer()
  implicit val measurer: EmptyMeasurer.type = EmptyMeasurer
  import system.dispatcher

  /**
   * The configuration comes from the test classpath with no overrides.
   */
  private val config = new TypesafeConfigurationFactory(getClass.getClassLoader, Map.empty[String, AnyRef], true).currentConfiguration
  private val kbDir = Files.createTempDirectory("kb")
  // A monitoring command that runs echo 7 over SSH every 2 seconds on devices tagged os.name
  // linux, and parses the output into a gauge named tick. Its value of 7 and its 2-second interval
  // are what the monitoring test looks for.
  Files.write(kbDir.resolve("tick.ind"),
    """meta:
      |  name: test-tick
      |  type: monitoring
      |  description: A metric every 2 seconds
      |  interval: 2 seconds
      |  requires:
      |    equals: {os.name: linux}
      |steps:
      |  - remote: {ssh: "echo 7"}
      |    parse:
      |      awk: |
      |        { t["unit"] = "n"; writeDoubleMetric("tick", t, "gauge", 2, $1) }
      |""".stripMargin.getBytes(UTF_8))
  private val kb = new KnowledgeBaseFactory().create(kbDir.toString)
  // Entities are loaded before any actor below is given the knowledge base.
  kb.reloadKbEntities()

  private val reported = new LinkedBlockingQueue[Any]()
  /**
   * The probe stores every message it gets, of any type, and nextReported picks out the ones of a
   * given type.
   */
  private val reporter = system.actorOf(Props(new Actor { def receive = { case m => reported.put(m) } }))
  private val credentialsManager = system.actorOf(CredentialsManager.props)
  private val clientsFactory = new ClientActorsFactory(credentialsManager, CollectionProperties(), config)
  /**
   * The error handler reports to the same probe, so errors and reports arrive in one queue.
   */
  private val registry = system.actorOf(DeviceRegistryActor.props(system.actorOf(CollectorDeviceStore.props), credentialsManager, reporter,
    system.actorOf(CollectorErrorHandler.props(reporter)),
    system.actorOf(DevicesContainer.props(new DeviceActorPropsFactory(kb, clientsFactory, None, config)))))
  /**
   * Device tasks go through the registry, while test interrogations go to the
   * InterrogationTestManager.
   */
  private val jobs = new JobExecutor(registry, system.actorOf(InterrogationTestManager.props(kb, clientsFactory)))

  /**
   * The device is the local host, with its SSH port parameter set to the test SSH server's port.
   */
  private val device = DeviceInfo("d1", "device", "127.0.0.1",
    Map(SshConfig.SSH_PORT -> IntDeviceParameter(SshConfig.SSH_PORT, TestSshd.port, ParameterGroup.SSH_CONNECTION)))
  private def credentialSet(password: String) =
    CredentialSet(Some(1), "lab", Seq(SshUsernamePasswordCredentials(TestSshd.user, password, "")), Seq(SubnetWithId(None, Subnet("127.0.0.0/8"))))

  /**
   * Each task is sent as its own one-task job, and the call waits up to a minute for its first
   * task result.
   */
  private def run(task: Task): TaskResult = Await.result(jobs.execute(Job(task)), 1.minute).taskResults.head

  /** The next message of this type the reporter gets, skipping others. */
  private def nextReported[T](implicit tag: ClassTag[T]): T = {
    // One 60-second deadline covers the whole search, so skipped messages use up the same budget.
    // A poll with no time left returns at once.
    val deadline = System.currentTimeMillis() + 60000
    // The ClassTag lets the pattern check T at runtime. A message of another type is skipped, and
    // a poll that times out with nothing ends the search with an AssertionError.
    Iterator.continually(Option(reported.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS))).collectFirst {
      case None => throw new AssertionError(s"no ${tag.runtimeClass.getSimpleName} reported")
      case Some(t: T) => t
    }.get
  }

  @AfterEach def stop(): Unit = Await.ready(system.terminate(), 10.seconds)

  @Test def addedDeviceIsInterrogatedAndMonitoredAtItsInterval(): Unit = {
    // Credentials are placed first so that the device lookup during the add finds them.
    assertTrue(run(PlaceCredentialSetsTask("c1", Seq(credentialSet(TestSshd.password)), timestamp = 1)).isInstanceOf[TaskSuccess])
    assertTrue(run(AddDeviceTask(device)).isInstanceOf[TaskSuccess])

    // The report card must tag the device as linux, which is the requirement test-tick needs to
    // run.
    val card = nextReported[InterrogationReportCard]
    assertEquals(Some("linux"), card.deviceInfo.tags.get("os.name"))
    // The built-in commands report every minute, test-tick every 2 seconds.
    val ticks = Iterator.continually(nextReported[Reporter.ReportMetric]).filter(_.interval.contains(2.seconds))
    // Only metrics reported with a 2-second interval count as ticks. The timer starts at the first
    // tick, and the next one must arrive more than 1 second later and carry the echoed 7.
    val first = ticks.next()
    val start = System.nanoTime()
    assertEquals(Set(7.0), ticks.next().metrics.map(_.value))
    assertTrue((System.nanoTime() - start).nanos > 1.second)
    assertEquals("d1", first.device.deviceId)
  }

  @Test def credentialChangesReinterrogateTheDevicesTheyCover(): Unit = {
    run(PlaceCredentialSetsTask("c1", Seq(credentialSet(TestSshd.password)), timestamp = 1))
    run(AddDeviceTask(device))
    nextReported[InterrogationReportCard]

    // Same revision: ignored.
    assertTrue(run(UpdateCredentialSetTask("c1", credentialSet("wrong"), timestamp = 1)).message.contains("CredentialsSetsIgnored"))
    // Revision 2 is accepted. The wrong password it brings makes the re-interrogation of the
    // covered device fail authentication.
    assertTrue(run(UpdateCredentialSetTask("c1", credentialSet("wrong"), timestamp = 2)).isInstanceOf[TaskSuccess])
    val failed = nextReported[InterrogationReportCard]
    // The text is matched without its first letter, so it fits both Authentication and
    // authentication.
    assertTrue(failed.result.exists { case f: InterrogationReportCardFailure => f.toString.contains("uthentication"); case _ => false }, failed.toString)
    assertTrue(run(RemoveCredentialSetTask("c1", 1, timestamp = 3)).message.contains("CredentialsSetsRemoved"))
    assertTrue(run(RemoveDeviceTask(device)).isInstanceOf[TaskSuccess])
    // Removing the same device a second time fails because it is already gone.
    assertTrue(run(RemoveDeviceTask(device)).isInstanceOf[TaskFailure])
  }

  @Test def testInterrogationAnswersWithTroubleshooting(): Unit = {
    // No credentials for the address: nothing can connect.
    run(TestInterrogationTask("127.0.0.2")) match {
      // With no credential set placed in this test, the card still carries the tested address.
      case InterrogationTaskFailure(_, message, card, _) =>
        assertTrue(message.contains("SSH communication was not established"), message)
        assertEquals("127.0.0.2", card.deviceInfo.ipAddress)
      case other => fail(other.toString)
    }
  }

  // The reporter against the stand-in server.

  private def reporterTo(standIn: StandIn, every: String) = system.actorOf(Reporter.props("c1", standIn.api(timeout = 2.seconds),
    new TypesafeConfiguration(ConfigFactory.parseString(s"collector.actors.reporter.time-threshold-for-send = $every").withFallback(standIn.config.underlying))))
  /**
   * A single metric with the current time for the test device, reported without an interval.
   */
  private def metric(value: Double) = Reporter.ReportMetric(device, Set(DoubleMetric(Map("im.name" -> "r"), value, System.currentTimeMillis())), None)

  @Test def aLateTimerTickLeavesOneTimerRunning(): Unit = {
    val standIn = new StandIn()
    // A threshold of 500 ms.
    val toServer = reporterTo(standIn, "500ms")
    val start = System.nanoTime()
    // Ticks still on their way when a flush over the count threshold armed the next timer.
    (1 to 4).foreach { _ => Thread.sleep(100); toServer ! ReportMetrics }
    (1 to 100).foreach { i => toServer ! metric(i); Thread.sleep(20) }
    Thread.sleep(1000)
    // Dividing one duration by another gives a Double. For example, 3.6 seconds elapsed gives 7.2
    // ticks and allows up to 9.2 metric posts, which one timer plus two extra flushes stays
    // within.
    val ticks = (System.nanoTime() - start).nanos / 500.millis
    val posts = standIn.lines.asScala.count(_.fields("kind") == JsString("metrics"))
    assertTrue(posts <= ticks + 2, s"$posts metric posts in $ticks ticks of one timer")
  }

  @Test def metricsTheServerDidNotTakeAreSentAgain(): Unit = {
    val standIn = new StandIn()
    val toServer = reporterTo(standIn, "1s")
    // The pause runs on the system dispatcher and closes the server's port for 3 seconds.
    val away = Future(standIn.pause(3.seconds))
    // Waiting 1.5 seconds means the port is already closed when the metric is sent and when the
    // 1-second threshold sends it.
    Thread.sleep(1500)
    toServer ! metric(42)
    // By the time the pause returns the server is listening again, so the next metrics post must
    // carry exactly 42, sent again after the failed attempt.
    Await.result(away, 10.seconds)
    val sent = standIn.next("metrics").fields("body").asJsObject.fields("metrics").asInstanceOf[JsArray].elements
    assertEquals(Vector(JsNumber(42)), sent.map(_.asJsObject.fields("value")))
  }

  // ---- Registry, interrogator and monitor on their own ----

  /** An actor answering each message with what `answer` gives for it (nothing for None). */
  private def answering(answer: Any => Option[Any]) = system.actorOf(Props(new Actor {
    // The reply goes to whoever sent the message, so a registry asking this actor gets the answer
    // back.
    def receive = { case m => answer(m).foreach(sender() ! _) }
  }))
  private val received = new LinkedBlockingQueue[Any]()
  /**
   * Takes the devices container's place, so the tests can see what the registry hands on to
   * devices.
   */
  private val container = system.actorOf(Props(new Actor { def receive = { case m => received.put(m) } }))

  @Test def addingAgainAfterAFailedCredentialsLookupInterrogatesTheDevice(): Unit = {
    // The first credentials lookup fails with Status.Failure, and later ones answer with an empty
    // credentials list.
    var lookups = 0
    val credentials = answering { case _: GetCredentialsForDevice => lookups += 1
      Some(if (lookups == 1) Status.Failure(new RuntimeException("busy")) else CredentialsList(Nil)) }
    // The reporter probe serves here both as reporter and as error handler.
    val registry = system.actorOf(DeviceRegistryActor.props(system.actorOf(CollectorDeviceStore.props), credentials, reporter, reporter, container))
    implicit val timeout: Timeout = Timeout(10.seconds)
    // The failed lookup must fail the first add but not block a second add of the same device.
    // That second add then hands an InterrogateDevice to the container within 5 seconds.
    assertTrue(Await.result(registry ? AddDeviceTask(device), 10.seconds).isInstanceOf[DeviceAddingFailed])
    assertTrue(Await.result(registry ? AddDeviceTask(device), 10.seconds).isInstanceOf[DeviceAdded])
    assertTrue(Option(received.poll(5, TimeUnit.SECONDS)).exists(_.isInstanceOf[InterrogateDevice]))
  }

  @Test def aFailedCredentialsLookupLeavesTheDeviceMonitored(): Unit = {
    val asked = new LinkedBlockingQueue[Any]()
    val credentials = answering {
      case _: UpdateCredentialsSet => Some(CredentialsSetUpdated(2, Set(Subnet("127.0.0.0/8"))))
      case m: GetCredentialsForDevice => asked.put(m); Some(Status.Failure(new RuntimeException("busy")))
    }
    val store = system.actorOf(CollectorDeviceStore.props)
    // The device is already stored before the registry starts, as if it had been added earlier.
    store ! CollectorDeviceStore.UpsertDevice(device)
    val registry = system.actorOf(DeviceRegistryActor.props(store, credentials, reporter, reporter, container))
    registry ! UpdateCredentialSetTask("c1", credentialSet(TestSshd.password), timestamp = 2)
    assertNotNull(asked.poll(10, TimeUnit.SECONDS))
    // The lookup fails, and nothing may reach the container within a second.
    assertNull(received.poll(1, TimeUnit.SECONDS))
  }

  @Test def anInterrogatorThatFinishedTakesTheNextInterrogation(): Unit = {
    // Interrogation commands for a device with no tags, at least two so that two separate
    // interrogations can run.
    val commands = kb.getCommands().getInterrogation(Map()).toList
    assertTrue(commands.size >= 2)
    val worker = Props(new Actor { def receive = {
      // Each command gets an immediate success with the interrogation result vendor v.
      case CommandActor.ExecuteCommand(cmd, d) => sender() ! CollectionCommandSuccess(d, cmd, InterrogationCommandExecutionResult(Map("vendor" -> "v")))
    } })
    val interrogator = system.actorOf(Interrogator.props(FullInterrogation, device, _.actorOf(worker), _ => false, Set()))
    implicit val timeout: Timeout = Timeout(10.seconds)
    // Both interrogations go to the same Interrogator, one command each. The second answer shows
    // that the finished interrogator takes a new one.
    for (command <- commands.take(2))
      assertTrue(Await.result(interrogator ? Interrogator.StartInterrogation(new CollectorCommands(Set(command))), 10.seconds).isInstanceOf[Interrogator.InterrogatorResult])
  }

  @Test def aCommandTickingRightAfterItsResultRunsAgain(): Unit = {
    val dir = Files.createTempDirectory("kb")
    Files.write(dir.resolve("once.ind"),
      "meta:\n  name: test-once\n  type: monitoring\n  description: No interval\nsteps:\n  - remote: {ssh: \"echo 1\"}\n    parse:\n      awk: \"{}\"\n".getBytes(UTF_8))
    val onceKb = new KnowledgeBaseFactory().create(dir.toString)
    onceKb.reloadKbEntities()
    // It is looked up among the monitoring commands for a device with ssh set to true.
    val command = onceKb.getCommands().getMonitoring(Map("ssh" -> "true")).find(_.meta.name == "test-once").get
    val results = new LinkedBlockingQueue[Any]()
    // The registry's place: each result ticks the same command again at once, 30 times.
    val registry = system.actorOf(Props(new Actor { def receive = {
      // Every result is recorded, and up to 30 results each one sends the command back to the
      // monitor at once. Other messages are ignored.
      case m: CollectionCommandResultMessage => results.put(m); if (results.size < 30) sender() ! JobTick(device, command)
      case _ =>
    } }))
    val monitor = system.actorOf(Monitor.props(device, CollectorClientActors.empty(), registry, container, None, Set(), None, _ => false, Set()))
    monitor ! Monitor.StartMonitoring
    // The first tick is sent with the fake registry as sender, so results go back to it.
    monitor.tell(JobTick(device, command), registry)
    val deadline = System.currentTimeMillis() + 10000
    // Waits up to 10 seconds, checking every 50 ms, for all 30 results.
    while (results.size < 30 && System.currentTimeMillis() < deadline) Thread.sleep(50)
    assertEquals(30, results.size)
  }
}
