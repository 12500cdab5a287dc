/*
 * Runs a demo collector that replays recorded metrics instead of polling real devices. At startup
 * it reads one folder per device from a demo data directory beside the knowledge base:
 * device_data.json gives the ip and tags, and each *.output file gives a command name and its
 * recorded metric values. These are gathered into a map keyed by ip. A MetricReportingActor then
 * says hello every second, polls pending jobs and answers them. Add-device tasks report the device
 * with its demo tags and start a repeating message per known command, which cycles through the
 * recorded values. Test interrogations succeed only for ips found in the demo data.
 */
package daldatix.collector

import java.io.File
import java.nio.file.Paths

import akka.actor._
import akka.http.scaladsl.model.HttpResponse
import akka.stream.ActorMaterializer
import ch.qos.logback.classic
import com.daldatix.boot.config.Configuration
import com.daldatix.boot.config.Configuration.ConfigurationToConfig
import com.daldatix.boot.{Application, Environment}
import com.daldatix.collector.InterrogationReportCard
import com.daldatix.collector.taskmanager.{AddDeviceTask, InterrogationTaskFailure, InterrogationTaskSuccess, JobResult, TaskSuccess, TestInterrogationTask}
import com.daldatix.collector.taskmanager.ServerResponses.GetJobsResponse
import com.daldatix.device.DeviceInfo
import com.daldatix.env.PidFile
import com.daldatix.instrument.measures.EmptyMeasurer
import com.daldatix.metrics.{ComplexMetric, DoubleMetric, Metric}
import com.typesafe.scalalogging.StrictLogging
import daldatix.collector.actors.Reporter
import daldatix.collector.api.server.{ServerApi, ServerRestApi}
import daldatix.collector.commands.CollectorMonitoringCommand
import daldatix.collector.env.CollectorConfiguration
import daldatix.collector.knowledge.{KbCommandNameQueryCriteria, KnowledgeBase, KnowledgeBaseFactory}
import org.slf4j.LoggerFactory
import spray.json._

import scala.collection.mutable
import scala.concurrent.ExecutionContext
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.{Duration, _}
import scala.io.Source

/**
 * Main class for demo collector
 */
object DemoCollector extends Application[CollectorCliConfig] with DefaultJsonProtocol {
  // constants
  val DEFAULT_LOG_LEVEL = "INFO"
  /**
   * The level is looked up first as a JVM system property under this key, then in configuration,
   * then falls back to DEFAULT_LOG_LEVEL.
   */
  val LOG_LEVEL_CONF = "daldatix.log.level"

  override def appName = "daldatix-demo-collector"

  override def parseArgs(args: Array[String]) = new CollectorArgsParser().parseArgs(args)

  /**
   * Writes a pid file only when the command line supplied a path.
   */
  def initialize(config: CollectorCliConfig): Unit =
    config.pidFile.foreach(pidFile => PidFile.create(Paths.get(pidFile), true))

  override def start(environment: Environment): Unit = startCollector(CollectorConfiguration(environment))

  /**
   * In metrics, each command name maps to one queue per metric series in that command's output
   * file. Each queue holds the recorded values in file order and is rotated at replay, so the
   * values loop forever.
   */
  case class DeviceData(ip: String, tags: Map[String, String], metrics: Map[String, Set[mutable.Queue[Metric]]])

  /**
   * If any device folder lacks device_data.json, this throws before the reporting actor is
   * created, so no device is served.
   */
  private def startCollector(collectorConfig: CollectorConfiguration) = {
    checkLogLevel(collectorConfig.env.config)

    logger.info(s"Starting demo collector with id: ${ collectorConfig.collectorId }")

    val system = ActorSystem("demo-collector-" + collectorConfig.primaryIpAddress.replace(".", ""), collectorConfig.env.config.asConfig)
    val actorMaterializer = ActorMaterializer()(system)
    // Create server API
    val serverApi = ServerRestApi(collectorConfig)(system, actorMaterializer)

    // A relative knowledge base path is resolved against daldatix home. Demo data lives beside the
    // knowledge base directory.
    val demoDataFolder = if (new File(collectorConfig.knowledgeBasePath).isAbsolute)
      new File(collectorConfig.knowledgeBasePath + "/../demo/data/")
    else
      new File(collectorConfig.env.daldatixHome, collectorConfig.knowledgeBasePath + "/../demo/data/")

    // read expected data from demo folder
    val metricMap = Map(demoDataFolder.list().map(deviceFolder => {
      val devicePath = new File(demoDataFolder, deviceFolder)
      val deviceDataFile = new File(devicePath, "device_data.json")
      if (deviceDataFile.exists()) {
        val deviceData = Source.fromFile(deviceDataFile.getAbsolutePath).mkString.parseJson.asJsObject
        // Tag values must be JSON strings; any other type fails the cast and aborts startup.
        val tags = deviceData.fields("tags").asJsObject.fields.map(x => (x._1, x._2.asInstanceOf[JsString].value))
        val ip = deviceData.fields("ip").asInstanceOf[JsString].value
        val deviceMetrics = parseDeviceMetrics(devicePath)
        ip -> new DeviceData(ip, tags, deviceMetrics)
      } else throw new RuntimeException(s"Couldn't find device_data.json in $devicePath")
    }): _*)

    logger.info("Demo collector started. Saying hello and reporting devices...")

    logger.info("Devices reported, initializing metric reporter...")
    system.actorOf(MetricReportingActor.props(serverApi, collectorConfig, collectorConfig.env, metricMap), MetricReportingActor.name)

    logger.info("Metric reporter initialized.")
  }

  /**
   * A system property wins over configuration, so -Ddaldatix.log.level=DEBUG sets the daldatix
   * logger to DEBUG.
   */
  private def checkLogLevel(config: Configuration) {
    // check default logLevel
    var customLogLevel: String = System.getProperty(LOG_LEVEL_CONF)
    if (customLogLevel == null) customLogLevel = config.getOptional[String](LOG_LEVEL_CONF).getOrElse(DEFAULT_LOG_LEVEL)
    // The level is applied only to the "daldatix" logger, and only when it differs from INFO.
    if (customLogLevel != DEFAULT_LOG_LEVEL) {
      logger.info("Setting default daldatix log level to " + customLogLevel)
      for (pkg <- Seq("daldatix"))
        LoggerFactory.getLogger(pkg).asInstanceOf[classic.Logger].setLevel(classic.Level.valueOf(customLogLevel))
    }
  }

  /**
   * Only files ending in .output are read, and each becomes one command entry. If two files name
   * the same command, the later one wins in the map.
   */
  private def parseDeviceMetrics(metricsPath: File): Map[String, Set[mutable.Queue[Metric]]] = Map(metricsPath.list().filter(_.endsWith(".output")).map { file =>
    val commandJsVal = Source.fromFile(metricsPath.getAbsolutePath + "/" + file).mkString.parseJson.asJsObject
    val commandName = commandJsVal.fields("command").asInstanceOf[JsString].value
    try {
      val metricValueSets = commandJsVal.fields("metrics").asInstanceOf[JsArray].elements.map(metricJsVal => {
        // im.step is dropped here because replay adds it back with the current step value.
        val tags = metricJsVal.asJsObject.fields("tags").asJsObject.fields
                   .map(x => (x._1, x._2.asInstanceOf[JsString].value))
                   .filterKeys(!_.equals("im.step"))

        // A metric may give a "values" array or a single "value", which is wrapped into a
        // one-element array. For example, {"value":"3.5"} becomes a queue holding one DoubleMetric
        // of 3.5.
        val values = metricJsVal.asJsObject.fields.getOrElse("values", JsArray(metricJsVal.asJsObject.fields("value"))).asInstanceOf[JsArray]
        // The kind of the first element decides the kind of the whole series. Strings are parsed
        // as doubles; anything else is kept as raw JSON in a ComplexMetric. An empty array or a
        // non-numeric string throws, which the catch rewraps with the file name.
        if (values.elements.head.isInstanceOf[JsString]) {
          mutable.Queue[Metric](values.elements.map(valueJs => DoubleMetric(tags, valueJs.asInstanceOf[JsString].value.toDouble, 0L)): _*)
        } else {
          mutable.Queue[Metric](values.elements.map(valueJs => ComplexMetric(tags, valueJs, 0L)): _*)
        }
      }).toSet
      commandName -> metricValueSets
    } catch {
      case e: Exception => throw new RuntimeException(s"Failed to read metrics from $file", e)
    }
  }: _*)
}

/**
 * Owns the Reporter child, the knowledge base and the scheduling counters. It starts its own hello
 * loop from the constructor.
 */
case class MetricReportingActor(serverApi: ServerApi[HttpResponse], collectorConfig: CollectorConfiguration, env: Environment, metricMap: Map[String, DemoCollector.DeviceData])
  extends Actor with StrictLogging {
  val reporter = context.actorOf(Reporter.props(collectorConfig.collectorId, serverApi, env.config)(EmptyMeasurer))

  val knowledgeBasePath = readKnowledgeBasePath()
  val knowledgeBase: KnowledgeBase = new KnowledgeBaseFactory().create(knowledgeBasePath)
  val helloCounter = new java.util.concurrent.atomic.AtomicInteger()
  // Entities are loaded before the first message is processed, so command lookups in job responses
  // can find them.
  knowledgeBase.reloadKbEntities()
  context.watch(reporter)
  self ! SayHello(collectorConfig.collectorId, 0)
  /**
   * These two fields stagger start times: every 20th scheduled command adds 5 s to delay. Commands
   * 1–19 start at once, commands 20–39 after 5 s, and the 40th after 10 s. Both fields persist
   * across job responses.
   */
  var reqPerFiveSec: Int = 0
  var delay: Int = 0

  /**
   * An absolute path is used as is. A relative one is resolved under daldatixHome and created if
   * missing, so the factory always receives an existing directory.
   */
  private def readKnowledgeBasePath(): String = {
    val path = collectorConfig.knowledgeBasePath
    if (new File(path).isAbsolute) path
    else {
      val collectorHomeKbdir = new File(env.daldatixHome, path)
      if (!collectorHomeKbdir.exists()) collectorHomeKbdir.mkdirs()

      collectorHomeKbdir.toString
    }
  }

  private def reportDevice(serverApi: ServerApi[HttpResponse], collectorConfig: CollectorConfiguration, deviceInfo: DeviceInfo) = {
    serverApi.sendReportCard(collectorConfig.collectorId, new InterrogationReportCard(deviceInfo, Set()))
  }

  override def receive: Receive = {
    // Each queue yields its head and puts it back at the tail, so [a,b,c] reports a and becomes
    // [b,c,a]. The reported metric gets the im.step tag and the current time, and step also serves
    // as the report interval in seconds.
    case SimulateNextMetric(device, step, metrics) =>
      def mapMetric(metric: Metric): Metric = {
        val newTags = metric.tags + ("im.step" -> step.toString)
        val newTimestamp = System.currentTimeMillis()
        // Only DoubleMetric and ComplexMetric are matched, the two kinds parseDeviceMetrics
        // builds.
        metric match {
          case x: DoubleMetric => DoubleMetric(newTags, x.value, newTimestamp)
          case x: ComplexMetric => ComplexMetric(newTags, x.value, newTimestamp)
        }
      }
      val metricsToReport = metrics.map(queue => {
        val nextMetric = queue.dequeue()
        queue.enqueue(nextMetric)
        mapMetric(nextMetric)
      })
      reporter ! Reporter.ReportMetric(device, metricsToReport, Some(step.seconds))
    // Each accepted hello schedules the next one after 1 s and triggers a job request, so jobs are
    // polled about once per second. helloCounter sends 1, 2, 3… while the message count starts at
    // 0.
    case SayHello(collectorId, count) if collectorConfig.collectorId == collectorId =>
      serverApi.sayHello(collectorConfig.collectorId, helloCounter.incrementAndGet())
      context.system.scheduler.scheduleOnce(1.seconds, self, SayHello(collectorConfig.collectorId, count + 1))
      self ! RequestJobs
      logger.debug(s"hello $count")

    case RequestJobs =>
      // The response comes back as a message, so the jobs change this actor's fields in receive.
      serverApi.getPendingJobs(collectorConfig.collectorId) map { self ! _ } onFailure { case e: Throwable => logger.error("Failed to get pending jobs to start work", e) }

    case response: GetJobsResponse =>
      try {
        val jobs = response.jobs
        if (jobs.nonEmpty)
          // Logs how many tasks of each task class arrived across all jobs.
          logger.info("Server pending jobs response: {}", response.jobs.flatMap(_.tasks).groupBy(_.getClass.getSimpleName).mapValues(_.size))
        jobs foreach { job =>
          logger.info("Reporting job as done automatically: " + job.jobId)

          // this collector supports add device, let's report it
          job.tasks.foreach(_ match {
            case task: AddDeviceTask =>
              val device = task.deviceInfo
              // An ip missing from the demo data throws here. The catch below logs it, and the
              // remaining jobs in that response are skipped.
              reportDevice(serverApi, collectorConfig, device.copy(tags = metricMap(device.ipAddress).tags))
              metricMap(device.ipAddress).metrics.keys.foreach(commandName => {
                // Only the first knowledge-base command with this name is used.
                val cmd = knowledgeBase.getCommands.query(KbCommandNameQueryCriteria(commandName)).headOption
                cmd match {
                  case Some(cmd: CollectorMonitoringCommand) =>
                    val interval = cmd.meta.interval.get
                    reqPerFiveSec += 1
                    if (reqPerFiveSec == 20) {
                      reqPerFiveSec = 0
                      delay += 5
                    }
                    // The message repeats every interval after the staggered delay. It carries the
                    // same queue objects held in metricMap, so the replay position is kept between
                    // ticks.
                    context.system.scheduler.schedule(Duration(delay, java.util.concurrent.TimeUnit.SECONDS), interval, self, SimulateNextMetric(device, interval.toSeconds.toInt, metricMap(device.ipAddress).metrics(commandName)))(ExecutionContext.global)
                  case None => logger.error(s"Command $commandName not found.")
                }

              })
            case task: TestInterrogationTask =>
              val ipAddress = task.ipAddress
              val taskResult = metricMap.get(ipAddress) match {
                // A success report card carries the demo tags for the ip; a failure carries empty
                // tags.
                case Some(deviceData) => InterrogationTaskSuccess(task.taskId, s"Successfully TestInterrogation $ipAddress", new InterrogationReportCard(DeviceInfo("", "", ipAddress, Map(), deviceData.tags), Set()))
                case None             => InterrogationTaskFailure(task.taskId, s"Failed to communicate to device $ipAddress", new InterrogationReportCard(DeviceInfo("", "", ipAddress, Map(), Map()), Set()))
              }
              serverApi.sendJobResult(JobResult(collectorConfig.collectorId, job.jobId, List(taskResult)))
            case _ =>
          })
          // Every other task is answered with a success, whatever its type; a test interrogation
          // was answered above.
          val taskResults: Seq[TaskSuccess] = job.tasks.filterNot(_.isInstanceOf[TestInterrogationTask]).map { task => new TaskSuccess(task.taskId, task.name, s"Successfully completed ${task.name}") }
          // Jobs made up only of test interrogations send no second result.
          if (taskResults.nonEmpty)
            serverApi.sendJobResult(JobResult(collectorConfig.collectorId, job.jobId, taskResults.toList))
        }
      } catch { case e: Exception => logger.error("Failed to get pending jobs to start work", e) }
  }
}

case class SayHello(collectorId: String, counter: Int)

case object RequestJobs

case class SimulateNextMetric(device: DeviceInfo, step: Int, metrics: Set[mutable.Queue[Metric]])

object MetricReportingActor {
  def props(serverApi: ServerApi[HttpResponse], collectorConfig: CollectorConfiguration, env: Environment, metricMap: Map[String, DemoCollector.DeviceData]) =
    Props(new MetricReportingActor(serverApi, collectorConfig, env, metricMap))

  val name = "demo-collector-metrics-reporter"
}
