/*
 * Turns the command line into a CollectorCliConfig with a scopt parser, which returns None when
 * parsing fails.
 */
package daldatix.collector

import com.daldatix.args.ArgsParser

class CollectorArgsParser extends ArgsParser[CollectorCliConfig] {
  /**
   * Parses the parameters. Returns some config object if successful or none if failed.
   */
  override def parseArgs(args: Seq[String]): Option[CollectorCliConfig] = {
    createParser().parse(args, CollectorCliConfig())
  }

  private def createParser(): scopt.OptionParser[CollectorCliConfig] = {
    new scopt.OptionParser[CollectorCliConfig]("daldatix-collector") {
      // Both calls run in the anonymous parser's constructor, registering the header, help and
      // options before parse runs.
      headAndHelp
      loadGlobals

      private def headAndHelp = {
        head("daldatix-collector: daldatix collector connects to devices and feeds daldatix server with raw metrics")
        help("help") text ("prints this usage text")
      }

      private def loadGlobals = {
        // The positional copy sets the first field of CollectorCliConfig to true.
        opt[Unit]('d', "daemonize") action { (_, c) ⇒ c.copy(true) } text ("Run collector in the background")
        opt[String]('p', "pidfile") action { (x, c) ⇒ c.copy(pidFile = Some(x)) } text ("Specify PID file")
      }
    }
  }
}
