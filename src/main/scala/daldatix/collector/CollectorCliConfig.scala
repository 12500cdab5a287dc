package daldatix.collector

/**
 * Holds the execution input as provided from the CLI.
 */
case class CollectorCliConfig (daemonize: Boolean = false, pidFile: Option[String] = None, properties: Map[String, String] = Map())
