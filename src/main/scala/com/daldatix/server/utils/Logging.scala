package com.daldatix.server.utils

import com.typesafe.scalalogging.{LazyLogging, Logger}

/**
 * Gives a class a `logger` named after it.
 */
trait Logging extends LazyLogging {
  /**
   * `logger.isDebugEnabled` as on an slf4j logger.
   */
  protected implicit class LevelChecks(log: Logger) {
    def isDebugEnabled: Boolean = log.underlying.isDebugEnabled
  }
}
