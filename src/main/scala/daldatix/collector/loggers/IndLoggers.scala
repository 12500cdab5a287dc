/*
 * Holds one shared SLF4J logger, fetched once by the fixed name "knowledge_logger".
 */
package daldatix.collector.loggers

import org.slf4j.LoggerFactory

object IndLoggers {
  val knowledgeLogger = LoggerFactory.getLogger("knowledge_logger")
}
