/*
 * Holds logging options and an F-bounded trait for CLI configs that carry them.
 */
package com.daldatix.cli

import java.io.File

case class LoggingConfig(verbose: Boolean = false, outputFile: Option[File] = None)

trait CliAppConfig[A <: CliAppConfig[A]] {
  def logging: LoggingConfig

  /**
   * Returns the concrete type A, so callers keep subtype-specific fields when chaining.
   */
  def withLoggingConfig(config: LoggingConfig): A
}
