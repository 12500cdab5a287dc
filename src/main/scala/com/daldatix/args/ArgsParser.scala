package com.daldatix.args

/**
 * Parses an application's command line into its configuration.
 *
 * @tparam A the configuration type.
 */
trait ArgsParser[A] {
  /**
   * @return the configuration, or None when the arguments do not parse.
   */
  def parseArgs(args: Seq[String]): Option[A]
}
