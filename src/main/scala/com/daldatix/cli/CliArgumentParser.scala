package com.daldatix.cli

import java.io.File

import scopt.OptionParser

import scala.util.Try

/**
 * This is a helper class that helps with writing a command line task that uses scopt's OptionParser.
 *
 * This class enforces some default conventions and adds some common parameters that are used by all the CLI
 * programs.
 *
 * Subclasses should always call super.headAndHelp in order to take advantage of the automatic configuration help.
 *
 * @param programName the name of the program.
 * @param description brief description of the program.
 * @tparam A configuration case class that will hold the configurations automatically. This class has to implement
 *           [[com.daldatix.cli.CliAppConfig]].
 */
abstract class CliArgumentParser[A <: CliAppConfig[A]](programName: String, description: String) extends OptionParser[A](programName) {

  // These calls run in this class's constructor, before any subclass fields are set, so overrides
  // of headAndHelp or globals must not read subclass vals. The order also puts the header and help
  // options ahead of the logging options in the usage text.
  headAndHelp()
  globals()

  /**
   * When overriding, implement this method to return an empty configuration of [[A]].
   */
  protected def emptyConfiguration: A

  /**
   * Will essentially start the arguments parsing from the given list of arguments.
   */
  def parseArgs(args: Seq[String]): Option[A] = {
    // A fresh empty configuration is the seed on every call. The result is None when parsing
    // fails.
    parse(args, emptyConfiguration)
  }

  /**
   * Adds the `head` and the `help` arguments to the parser.
   *
   * This method can be overridden if you wish to change the format. You will need to take upon yourself
   * any requirements needed by your implementation.
   */
  protected def headAndHelp(): Unit = {

    val ver = getPackageVersion().getOrElse("unknown")

    head(s"$programName: $description, version: $ver")

    help("help") text "prints this usage text"

    version("version") text "prints this header text"
  }

  /**
   * Adds common arguments for logging to file and turning on verbose mode.
   *
   * This method can be overridden if you wish to change the format. You will need to take upon yourself
   * any requirements needed by your implementation.
   */
  protected def globals(): Unit = {
    opt[Unit]("verbose") action { (_, c) =>
      c.withLoggingConfig(c.logging.copy(verbose = true))
    } text "display a verbose output"
    opt[File]('o', "out") valueName "< file>" action { (x, c) =>
      c.withLoggingConfig(c.logging.copy(outputFile = Option(x)))
    } text "output file (will print to console if no file is set)"
  }

  private def getPackageVersion(): Option[String] = {
    Try {
      // getPackage and getImplementationVersion can both return null, for example when no manifest
      // supplies a version, so each is wrapped in Option. Try also turns any exception into None.
      Option(getClass.getPackage).flatMap(p => Option(p.getImplementationVersion))
    }.toOption.flatten
  }
}
