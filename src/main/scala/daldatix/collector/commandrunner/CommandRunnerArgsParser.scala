/*
 * Defines the command-line grammar of the command-runner tool with scopt and the immutable
 * configuration it fills in. There are three subcommands: parse-only, full-command, and test,
 * whose run and create are nested subcommands. Each option's action returns an updated copy of
 * CommandRunnerConfig, writing into the nested config for its subcommand. After parsing, the
 * checkConfig validators inspect the finished config. Because the validators are not scoped to a
 * subcommand, each one first tests which action was chosen.
 */
package daldatix.collector.commandrunner

import java.io.File
import java.net.InetAddress
import java.text.ParseException

import com.daldatix.cli._
import com.daldatix.collector.clients._
import com.daldatix.device.ConnectionType

import scala.collection.JavaConverters._
import scala.concurrent.duration.{Duration, FiniteDuration, _}
import scopt.{OptionDef, Read}

/**
 * Every option is registered as a side effect while the constructor runs, so the three action
 * methods and the top-level check must be called here, before any parse.
 */
class CommandRunnerArgsParser extends CliArgumentParser[CommandRunnerConfig]("command-runner", "a command line tool for executing collector commands") {
	/**
	 * Credentials built from command-line values all get this as their description.
	 */
	private val EMPTY_DESCRIPTION = ""
	override protected def emptyConfiguration = CommandRunnerConfig()

	parseOnlyAction()
	fullCommandAction()
	testAction()

	// CommandRunnerConfig starts with a null action, and only the action of a chosen subcommand
	// replaces it, so null means no subcommand was given.
	checkConfig(c ⇒ {
		if(c.action == null) failure("must choose at least one command")
		else success
	})

	private def parseOnlyAction(): Unit = {
		cmd(CommandRunnerAction.ParseOnly.argName) text CommandRunnerAction.ParseOnly.description action {(_, c) ⇒ c.copy(action = CommandRunnerAction.ParseOnly)} children(
			arg[File]("<source-file>") text "the source file" required() action {(x, c) ⇒ c.copy(parseOnly = c.parseOnly.copy(sourceFile = x))},
			opt[String]('r', "raw") text "raw input string" valueName "<text>" action {(x, c) ⇒ c.copy(parseOnly = c.parseOnly.copy(inputString = Option(x)))},
			opt[File]('f', "file") text "input file" valueName "< file>" action {(x, c) ⇒ c.copy(parseOnly = c.parseOnly.copy(inputFile = Option(x)))},
			timeout{(x, c) ⇒ c.copy(parseOnly = c.parseOnly.copy(timeout = x))},
			checkConfig { c ⇒
				// Without this guard, a full-command or test run would fail, because its parseOnly
				// section is still empty.
				if(c.action == CommandRunnerAction.ParseOnly) {
					// Exactly one input source is required. Giving both -r and -f fails here, and
					// giving neither fails on the next branch.
					if(c.parseOnly.inputFile.isDefined && c.parseOnly.inputString.isDefined) failure(s"${CommandRunnerAction.ParseOnly.argName}: only one input method can be used (either raw or file)")
					else if(c.parseOnly.inputFile.isEmpty && c.parseOnly.inputString.isEmpty) failure(s"${CommandRunnerAction.ParseOnly.argName}: must specify input (either raw or file)")
					else if(c.parseOnly.inputFile.isDefined && !c.parseOnly.inputFile.get.exists()) failure(s"${c.parseOnly.inputFile.get.getAbsolutePath} does not exist")
					else success
				} else success
			},
			validateInputFile{ c ⇒ Set(c.parseOnly.sourceFile) }
		)
	}

	private def testAction(): Unit = {
		// The top-level test command only sets the action. Its run or create child fills in
		// sourceFile, and create also sets createTest and inputFile.
		cmd(CommandRunnerAction.Test.argName) text CommandRunnerAction.Test.description action {(_, c) ⇒ c.copy(action = CommandRunnerAction.Test)} children(
			cmd("run") text "run the test suite for the command" children(
				arg[File]("<source-file>") text "the source file" required() action {(x, c) ⇒ c.copy(test = c.test.copy(sourceFile = x))},
				opt[String]('c', "case") text "test only with this specific test case (and not with the entire test suite)" valueName "<case>" action {(x,c) ⇒ c.copy(test = c.test.copy(testCase = Some(x)))},
				timeout{(x, c) ⇒ c.copy(test = c.test.copy(timeout = x))}
			),
			cmd("create") text "create a new test case for the command (or override an existing one)" action {(_,c) ⇒ c.copy(test = c.test.copy(createTest = true))} children(
				arg[File]("<source-file>") text "the source file" required() action {(x, c) ⇒ c.copy(test = c.test.copy(sourceFile = x))},
				arg[String]("<name>") text "the name of the test case" required() action {(x, c) ⇒ c.copy(test = c.test.copy(testCase = Some(x)))},
				arg[File]("<input-file>") text "the input file to generate the test case with" required() action {(x, c) ⇒ c.copy(test = c.test.copy(inputFile = Some(x)))},
				timeout{(x, c) ⇒ c.copy(test = c.test.copy(timeout = x))}
			),
			checkConfig { c ⇒
				if(c.action == CommandRunnerAction.Test) {
					// Both run and create require <source-file>, so a null sourceFile means
					// neither nested command was used.
					if(c.test.sourceFile == null) failure(s"${CommandRunnerAction.Test.argName}: must choose run or create")
					else if(!c.test.sourceFile.exists) failure(s"${c.test.sourceFile.getAbsolutePath} does not exist")
					else if(c.test.createTest && !c.test.inputFile.get.exists()) failure(s"${c.test.inputFile.get.getAbsolutePath} does not exist")
					else success
				} else success
			},
			validateInputFile{ c ⇒ Set(c.test.sourceFile) }
		)
	}

	private def fullCommandAction(): Unit = {
		cmd(CommandRunnerAction.FullCommand.argName) text CommandRunnerAction.FullCommand.description action {(_, c) ⇒ c.copy(action = CommandRunnerAction.FullCommand)} children(
			arg[String]("<source>") text "the source file/directory (can include multiple by using comma as a separator)" required() action {(x, c) ⇒ c.copy(fullCommand = c.fullCommand.copy(source = x.split(",").toSet.map{x: String ⇒ new File(x)}))},
			arg[InetAddress]("<ip>") text "the device IP address" required() action {(x, c) ⇒ c.copy(fullCommand = c.fullCommand.copy(ip = x))},
			portOptions(),
			tagInjection(),
			sshAuthenticationOptions(),
			snmpAuthenticationOptions(),
			httpAuthenticationOptions(),
			recordCommandsOutputOptions(),
			validateCredentials(),
			validateInputFile{ c ⇒ c.fullCommand.source }
		)
	}

	/**
	 * Builds the -t/--timeout option shared by parse-only, test run and test create. The caller's
	 * function decides which nested config receives the value, and each config keeps its 30-second
	 * default when the option is absent.
	 */
	private def timeout(action: (FiniteDuration, CommandRunnerConfig) ⇒ CommandRunnerConfig): OptionDef[FiniteDuration, CommandRunnerConfig] = {
		// Duration parses text such as "10 seconds". An infinite result such as "Inf" is rejected,
		// and an unparseable string's NumberFormatException is rethrown as a ParseException with
		// offset -1.
		implicit val finiteDurationReader: Read[FiniteDuration] = Read.reads { input =>
			try{
				Duration(input) match {
					case v: FiniteDuration ⇒ v
					case _ ⇒ throw new ParseException(s"Duration must be finite (given $input)", -1)
				}
			} catch {
				case e: NumberFormatException ⇒ throw new ParseException(e.getMessage, -1)
			}
		}

		opt[FiniteDuration]('t', "timeout") text "maximum duration allowed for the execution of the command (for instance \"10 seconds\")" valueName "<timeout>" action action
	}

	/**
	 * Both options are registered when opt is called, although only the second is returned. With
	 * unbounded they may repeat, each use adding one credential to the set, so identical
	 * credentials collapse into one.
	 */
	private def sshAuthenticationOptions(): OptionDef[Seq[String], CommandRunnerConfig] = {
		opt[Seq[String]]("ssh") text("SSH username-password authentication") valueName "<username>,<password>" unbounded() action {
			// Seq[String] values are read by splitting on commas. The first two elements are used
			// and any further elements are ignored.
			case (Seq(username, password, _*), c) =>
				c.copy(fullCommand = c.fullCommand.copy(credentials = c.fullCommand.credentials + SshUsernamePasswordCredentials(username, password, EMPTY_DESCRIPTION)))
		}

		opt[Seq[String]]("ssh-key") text("SSH key authentication") valueName "<username>,<key>,<passphrase>" unbounded() action {
			// The value takes three comma-separated fields, for example "admin,keyfile,secret"
			// gives username admin, key keyfile and passphrase secret.
			case (Seq(username, key, passphrase, _*), c) =>
				c.copy(fullCommand = c.fullCommand.copy(credentials = c.fullCommand.credentials + SshKeyCredentials(username, key, passphrase, EMPTY_DESCRIPTION)))
		}
	}

	private def snmpAuthenticationOptions(): OptionDef[Seq[String], CommandRunnerConfig] = {
		opt[Seq[String]]("snmp1") text("SNMP v1 authentication") valueName "<community>" unbounded() action {
			case (Seq(community, _*), c) =>
				c.copy(fullCommand = c.fullCommand.copy(credentials = c.fullCommand.credentials + SnmpV1Credentials(community, EMPTY_DESCRIPTION)))
		}

		opt[Seq[String]]("snmp2") text("SNMP v2 authentication") valueName "<community>" unbounded() action {
			case (Seq(community, _*), c) =>
				c.copy(fullCommand = c.fullCommand.copy(credentials = c.fullCommand.credentials + SnmpV2cCredentials(community, EMPTY_DESCRIPTION)))
		}
	}

	private def httpAuthenticationOptions(): OptionDef[Seq[String], CommandRunnerConfig] = {
		// Unlike the other credentials, the value is kept whole rather than split on commas.
		opt[String]("api-key") text("API key authentication") valueName "<api key>" unbounded() action { (apiKey, c) =>
			c.copy(fullCommand = c.fullCommand.copy(credentials = c.fullCommand.credentials + ApiKey(apiKey, EMPTY_DESCRIPTION)))
		}

		opt[Seq[String]]("basic-authentication") text("HTTP basic authentication") valueName "<username>,<password>" unbounded() action {
			case (Seq(username, password, _*), c) =>
				c.copy(fullCommand = c.fullCommand.copy(credentials = c.fullCommand.credentials + HttpBasicAuthentication(username, password, EMPTY_DESCRIPTION)))
		}
	}

	/**
	 * Ports are keyed by connection type, so giving --ssh-port twice keeps only the last value.
	 */
	private def portOptions(): OptionDef[Int, CommandRunnerConfig] = {
		opt[Int]("ssh-port") text "SSH Port" valueName "<ssh-port>" action { (port, c) =>
			c.copy(fullCommand = c.fullCommand.copy(ports = c.fullCommand.ports + (ConnectionType.SshConnection → port)))
		}

		opt[Int]("snmp-port") text "SNMP Port" valueName "<snmp-port>" action { (port, c) =>
			c.copy(fullCommand = c.fullCommand.copy(ports = c.fullCommand.ports + (ConnectionType.SnmpConnection → port)))
		}

		opt[Int]("http-port") text "HTTP Port" valueName "<http-port>" action { (port, c) =>
			c.copy(fullCommand = c.fullCommand.copy(ports = c.fullCommand.ports + (ConnectionType.HttpConnection → port)))
		}

		opt[Int]("https-port") text "HTTPS Port" valueName "<https-port>" action { (port, c) =>
			c.copy(fullCommand = c.fullCommand.copy(ports = c.fullCommand.ports + (ConnectionType.HttpsConnection → port)))
		}
	}

	/**
	 * --record and --record-out are independent: supplying a path does not turn recording on by
	 * itself.
	 */
	def recordCommandsOutputOptions(): OptionDef[String, CommandRunnerConfig] = {
		// Enable the command output recording
		opt[Unit]("record") text("Enable commands output recording") optional() action { (_, c) =>
			c.copy(fullCommand = c.fullCommand.copy(recordingCommandEnabled = true ))
		}
		// Redirect the recorded files to a specific path
		opt[String]("record-out") text("Redirect the command output recording into a specific directory") optional() action { (path, c) =>
			c.copy(fullCommand = c.fullCommand.copy(recordingCommandLogsPath = Some(path)))
		}
	}

	private def tagInjection(): OptionDef[String, CommandRunnerConfig] = {
		// HstoreReader yields a Java map, which is converted to an immutable Scala map. A later
		// --inject-tags replaces the whole map rather than merging into it.
		opt[String]("inject-tags") text "The tags to inject in hstore format: \"key\"=>\"value\" \"key2\"=>\"value2\"  " valueName "<hstore-key-value-map>" action { (x, c) =>
			c.copy(fullCommand = c.fullCommand.copy(tagsInjected = HstoreReader.fromString(x).asScala.toMap))
		}
	}

	/**
	 * Runs for every parse, whichever action was chosen. A null set, such as source when
	 * full-command was not used, passes, and so do null elements, such as Set(null) from an unset
	 * test sourceFile.
	 */
	private def validateInputFile(getFile: CommandRunnerConfig ⇒ Set[File]): OptionDef[Unit, CommandRunnerConfig] = {
		checkConfig { c ⇒
			if(getFile(c) != null && getFile(c).filter{inputFile ⇒ inputFile != null && !inputFile.exists}.nonEmpty) failure("One or more files referenced do not exist.")
			else success
		}
	}

	private def validateCredentials(): OptionDef[Unit, CommandRunnerConfig] = {
		checkConfig { c ⇒
			// Full-command needs at least one credential from --ssh, --ssh-key, --snmp1, --snmp2,
			// --api-key or --basic-authentication.
			if(c.action == CommandRunnerAction.FullCommand && c.fullCommand.credentials.isEmpty) failure("No credentials given.")
			else success
		}
	}
}

/**
 * Each action carries its command-line name and help text on a custom Val, so one value drives
 * both the cmd name and its description.
 */
object CommandRunnerAction extends Enumeration {
	protected case class Val(argName: String, description: String) extends super.Val()
	/**
	 * The cast holds because every value of this enumeration is created through Val.
	 */
	implicit def valueToCommandRunnerActionVal(x: Value): Val = x.asInstanceOf[Val]

	type CommandRunnerAction = Val

	/**
	 * The triple-quoted descriptions start with a space and may span lines, and the text is passed
	 * to scopt's text as written.
	 */
	val ParseOnly = Val("parse-only", """ parse input without executing a remote operation.""")
	val FullCommand = Val("full-command", """ execute a full command (both remote operations and parsers) on a remote device.
 either executes a single command or a full directory of commands.
 can use multiple credentials""")
	val Test = Val("test", """ test a command with pre-defined inputs and expected outputs""")

	/**
	 * withName matches the enumeration's value names. Val is built without an explicit name, so
	 * these names come from the val identifiers, not from argName, and an unknown name throws
	 * NoSuchElementException.
	 */
	implicit val actionRead: scopt.Read[CommandRunnerAction.Value] = scopt.Read.reads{ s ⇒ CommandRunnerAction.withName(s) }
}

import CommandRunnerAction.CommandRunnerAction
/**
 * Holds one section per action, and only the section of the chosen action is filled.
 * withLoggingConfig lets the shared CLI base install the logging settings it parses.
 */
case class CommandRunnerConfig(action: CommandRunnerAction = null, logging: LoggingConfig = LoggingConfig(), parseOnly: ParseOnlyActionConfig = ParseOnlyActionConfig(), test: TestActionConfig = TestActionConfig(), fullCommand: FullCommandActionConfig = FullCommandActionConfig()) extends CliAppConfig[CommandRunnerConfig] {
	override def withLoggingConfig(config: LoggingConfig): CommandRunnerConfig = this.copy(logging = config)
}
/**
 * sourceFile stays null until the required <source-file> argument is parsed. At most one of
 * inputString and inputFile is allowed by the parse-only check.
 */
case class ParseOnlyActionConfig(sourceFile: File = null, inputString: Option[String] = None, inputFile: Option[File] = None, timeout: FiniteDuration = 30.seconds)
/**
 * source and ip stay null unless full-command is used, and validateInputFile relies on that null
 * check.
 */
case class FullCommandActionConfig(source: Set[File] = null, ip: InetAddress = null, credentials: Set[Credentials] = Set(), ports: Map[ConnectionType, Int] = Map(),
                                   tagsInjected: Map[String, String] = Map(), recordingCommandEnabled: Boolean = false, recordingCommandLogsPath: Option[String] = None)
/**
 * testCase is optional for run but is always set by create, which uses it as the name of the case
 * to write.
 */
case class TestActionConfig(sourceFile: File = null, testCase: Option[String] = None, createTest: Boolean = false, inputFile: Option[File] = None, timeout: FiniteDuration = 30.seconds)
