/*
 * Boots the collector process: arguments become a CollectorCliConfig, initialize writes an
 * optional PID file, and start wires the running collector. Start builds the collector
 * configuration and sets the log level before logging anything, then creates the actor system and
 * materializer that the REST client, the knowledge base loader actor, the root actor's watcher and
 * the HTTP server all share. The knowledge base path is resolved once and reused for the knowledge
 * base, its loader and the collection properties lookup. The HTTP server starts last on its own
 * thread, so start can return while the server runs.
 */
package daldatix.collector

import java.io.File
import java.nio.file.Paths

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import ch.qos.logback.classic
import ch.qos.logback.classic.Level
import com.daldatix.boot.config.Configuration
import com.daldatix.boot.config.Configuration.ConfigurationToConfig
import com.daldatix.boot.{Application, Environment}
import com.daldatix.crypto.RootDaldatixCipher
import com.daldatix.crypto.v1.DaldatixCipherV1
import com.daldatix.env.PidFile
import com.daldatix.measurment.MetricMeasurementSubscriber
import daldatix.collector.actors.{CollectorRoot, CollectorWatcher}
import daldatix.collector.api.server.{RecordingServerApi, ServerRestApi}
import daldatix.collector.api.{CollectorHttpServer, CollectorRequestHandler}
import daldatix.collector.env.CollectorConfiguration
import daldatix.collector.knowledge._
import org.slf4j.LoggerFactory

import scala.util.Try

object Collector extends Application[CollectorCliConfig] {

  override def appName: String = "daldatix-collector"

  val DEFAULT_LOG_LEVEL = "INFO"
  val LOG_LEVEL_CONF = "daldatix.log.level"
  val COLLECTION_PROPS_JSON_FILE_NAME = "collection_props.json"
  val RECORDING_LOGGER_METRICS = "metrics_recording"
  val RECORDING_LOGGER_INTERROGATION = "interrogation_recording"
  val COLLECTION_PROPS_KB_PATH = s"parsers/src/$COLLECTION_PROPS_JSON_FILE_NAME"

  override def parseArgs(args: Array[String]): Option[CollectorCliConfig] = {
    new CollectorArgsParser().parseArgs(args)
  }

  def initialize(config: CollectorCliConfig): Unit = {
    // A PID file is created only when the pidfile option was given, and the result of create is
    // discarded.
    config.pidFile.map(p => PidFile.create(Paths.get(p), true))
  }

  override def start(environment: Environment): Unit = {
    // Creates the collector configuration.
    val collectorConfiguration = CollectorConfiguration.apply(environment)

    // Runs before the first info line so that a custom level already applies to the start message.
    this.checkLogLevel(collectorConfiguration.env.config)
    logger.info(s"Starting collector id: ${collectorConfiguration.collectorId}")

    // Initializes the ActorSystem.
    val configuration = collectorConfiguration.env.config
    val actorSystemName = s"collector-${collectorConfiguration.primaryIpAddress.replace(".", "")}"
    val system = ActorSystem(actorSystemName, configuration.asConfig)
    implicit val materializer = ActorMaterializer()(system)

    val metricMeasurer = collectorConfiguration.env.profilingMetricMeasurer
    MetricMeasurementSubscriber.subscribe(metricMeasurer)

    // Server calls go through ServerRestApi with a cipher, and two separately named loggers record
    // metrics and interrogation traffic.
    val restClient = new RecordingServerApi(
      ServerRestApi(collectorConfiguration)(system, materializer),
      RootDaldatixCipher(DaldatixCipherV1.default()),
      LoggerFactory.getLogger(RECORDING_LOGGER_METRICS),
      LoggerFactory.getLogger(RECORDING_LOGGER_INTERROGATION))

    // An absolute path is used as given, while a relative one is placed under the daldatix home
    // and created there.
    val knowledgeBasePath = readKnowledgeBasePath(collectorConfiguration.knowledgeBasePath, environment.daldatixHome)

    // Creates the knowledge base.
    val knowledgeBase = new KnowledgeBaseFactory()
      .create(knowledgeBasePath)

    // Creates the knowledge base loader actor.
    system.actorOf(
      KnowledgeBaseLoaderActor.props(
        knowledgeBase,
        knowledgeBasePath,
        metricMeasurer),
      KnowledgeBaseLoaderActor.NAME)

    val collectionPropertiesFactory = new CollectionPropertiesFactory()
    val collectionPropsPathFs = s"$knowledgeBasePath/$COLLECTION_PROPS_JSON_FILE_NAME"
    // The file inside the knowledge base directory wins, and any failure to load it falls back to
    // the bundled copy.
    val collectionProps = readCollectionPropertiesFromFs(collectionPropertiesFactory, collectionPropsPathFs)
      .getOrElse(readCollectionPropertiesFromJar(collectionPropertiesFactory))

    logger.debug(s"Loaded collection_props successfully: $collectionProps")

    // Creates the top-level actor that manages the entire collection from this collector.
    val collectorRootProps = CollectorRoot.props(collectorConfiguration.collectorId, restClient, knowledgeBase,
      knowledgeBasePath, collectionProps, configuration)(materializer, metricMeasurer)

    // Create the actor that will watch over the main actor.
    system.actorOf(CollectorWatcher.props(collectorRootProps)(materializer, metricMeasurer), "collector-watcher")

    logger.info("Collector started.")

    startHttpServer(collectorConfiguration)(system, materializer)
  }

  private def readCollectionPropertiesFromFs(collectionPropertiesFactory: CollectionPropertiesFactory, path: String): Try[CollectionProperties] = {
    logger.info(s"Trying to read collection_props.json from FS at $path")
    collectionPropertiesFactory.load(path)
  }

  /**
   * Whether readFile or readContent fails, recover yields an empty CollectionProperties, so get
   * returns a value instead of rethrowing.
   */
  private def readCollectionPropertiesFromJar(collectionPropertiesFactory: CollectionPropertiesFactory): CollectionProperties = {
    val reader = new KnowledgeReader()
    logger.debug(s"Trying to read collection_props.json from jar at $COLLECTION_PROPS_KB_PATH")
    reader.readFile(COLLECTION_PROPS_KB_PATH)
      .map(collectionPropertiesFactory.readContent)
      .recover{
        case e =>
          logger.debug("Failed to load collection_props.json from jar")
          CollectionProperties()
      }.get
  }

  private def startHttpServer(collectorConfig: CollectorConfiguration)(implicit system: ActorSystem, materializer: ActorMaterializer): Unit = {
    val environment = collectorConfig.env
    // The server runs on a plain thread, so start does not wait on httpServer.start.
    new Thread(new Runnable {
      override def run(): Unit = {
        val requestHandler = new CollectorRequestHandler(environment.healthCheck, environment.profilingMetricMeasurer)
        // The port comes from collector.http-server.port and the bind timeout from
        // akka.bind-timeout.
        val httpServer = new CollectorHttpServer("daldatixCollectorApi", environment.config.getInt("collector.http-server.port"), environment.config.getDuration("akka.bind-timeout"), requestHandler)
        httpServer.start()
      }
    }) start()
  }

  /**
   * The daldatix.log.level system property takes precedence, then the same key in configuration,
   * then INFO: running with -Ddaldatix.log.level=DEBUG sets DEBUG whatever the config says.
   */
  private def checkLogLevel(config: Configuration): Unit = {
    var customLogLevel = System.getProperty(LOG_LEVEL_CONF)
    if (customLogLevel == null) {
      customLogLevel = config.getOptional[String](LOG_LEVEL_CONF).getOrElse(DEFAULT_LOG_LEVEL)
    }

    // At INFO the logback configuration is left alone, and only other levels override the "daldatix"
    // logger.
    if (customLogLevel != DEFAULT_LOG_LEVEL) {
      logger.info("Setting default daldatix log level to " + customLogLevel)

      Seq("daldatix").foreach(
        pkg => {
          // The cast assumes the SLF4J binding is logback.
          val daldatixLogger = LoggerFactory.getLogger(pkg).asInstanceOf[classic.Logger]
          // Logback's Level.valueOf returns DEBUG for an unrecognised name.
          daldatixLogger.setLevel(Level.valueOf(customLogLevel))
        })
    }
  }

  private def readKnowledgeBasePath(knowledgeBasePath: String, daldatixHome: File): String = {
    if (new File(knowledgeBasePath).isAbsolute())
      knowledgeBasePath
    else {
      // Resolve a relative knowledge base dir against the daldatix home
      val collectorHomeKbdir = new File(daldatixHome, knowledgeBasePath)
      // For a relative path such as kb and a home of /opt/daldatix, this creates /opt/daldatix/kb
      // when it is missing.
      if (!collectorHomeKbdir.exists()) {
        collectorHomeKbdir.mkdirs();
      }
      collectorHomeKbdir.toString()
    }
  }
}
