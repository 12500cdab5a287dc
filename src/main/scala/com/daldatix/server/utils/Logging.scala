package com.daldatix.server.utils

import com.typesafe.scalalogging.LazyLogging

/**
 * Gives a class a `logger` named after it.
 */
trait Logging extends LazyLogging
