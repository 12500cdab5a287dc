/*
 * Turns the text of a knowledge-base command into a CollectorCommand. compile parses the YAML and
 * hands the tree to compileCommand, which checks meta, folds the steps through compileStep and
 * builds an interrogation or monitoring command by meta.type. compileStep picks a remote compiler
 * by the key under remote, requires its output to be text, and compiles the AWK code with the
 * dynamic variables the previous step writes. The companion's helpers throw
 * IllegalArgumentException with a label of the bad part, and compile turns any throw into a
 * GenericFailure naming the command; the factory wires in the ssh and http remotes and the AWK
 * extensions.
 */
package daldatix.collector.commands.dsl

import daldatix.collector.GenericFailure
import daldatix.collector.commands._
import daldatix.collector.commands.dsl.remote.{HttpOperationDslCompiler, RemoteOperationDslCompiler, SshOperationDslCompiler}
import daldatix.collector.commands.parsing.awk._
import daldatix.collector.commands.parsing.awk.extension.{ComplexMetricJawkExtension, DoubleMetricJawkExtension, TagJawkExtension}
import daldatix.collector.commands.remote.RemoteOperation
import net.jcazevedo.moultingyaml._
import org.jawk.backend.AwkCompilerImpl
import org.jawk.ext.JawkExtension

import scala.collection.JavaConverters._
import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.reflect.runtime.universe._
import scala.util.{Failure, Success, Try}

/**
 * Compiles the text of a knowledge-base command (an `.ind` file: YAML with `meta` and `steps`)
 * into a [[CollectorCommand]]:
 * {{{
 * meta:
 *   name: linux-memory              # dash-separated parts
 *   type: monitoring                # interrogation | monitoring
 *   description: Memory from /proc/meminfo
 *   interval: 1 minute              # monitoring only, optional
 *   resource-command: false         # monitoring only, optional
 *   requires:                       # optional; equals / not-equals (maps), exists / not-exists, and / or (lists)
 *     and: [ {equals: {os.name: linux}}, {exists: ssh} ]
 * comments: free text
 * steps:
 *   - remote: {ssh: "cat /proc/meminfo"}   # the key picks the remote compiler
 *     parse:
 *       awk: |
 *         /^MemTotal:/ { t["unit"]="kB"; writeDoubleMetric("memory-total", t, "gauge", 60, $2) }
 * }}}
 * The AWK code of a step may read (with `dynamic("x")`) the dynamic variables the previous step
 * writes.
 *
 * @param remoteCompilers the remote compilers by the key that picks them
 */
class CollectorCommandDslCompiler(remoteCompilers: Map[String, RemoteOperationDslCompiler[_]], awkCompiler: CollectorAwkCompiler) {
  import CollectorCommandDslCompiler._

  /**
   * @return the command, or a Failure whose message names the command
   */
  def compile(text: String): Try[CollectorCommand] = {
    // Invalid YAML leaves no tree to read the name from, so the raw text is scanned with NameLine
    // instead.
    Try(text.parseYaml) match {
      case Failure(e) =>
        // For a line "  name: 'linux-memory'  # x" the name is linux-memory; an unindented name
        // line is not matched, and the first indented name line in the text wins.
        val name = NameLine.findFirstMatchIn(text).map(_.group(1)).getOrElse("unknown")
        Failure(GenericFailure(s"Failed to compile command '$name': not valid YAML: ${e.getMessage}", Some(e)))
      case Success(yaml) =>
        // Read apart from compileCommand and wrapped in Try, so the failure message still has a
        // name or "unknown" when meta itself is malformed.
        val name = Try(string(field(obj(field(obj(yaml, "the file"), "meta"), "meta"), "name"), "meta.name")).toOption
        Try(compileCommand(yaml)).recoverWith {
          case e =>
            // The first cause tells what failed, the last one why (e.g. the AWK error)
            val root = Iterator.iterate(e)(_.getCause).takeWhile(_ != null).toSeq.last
            // When root is e itself its message is not repeated as the cause.
            val reason = if (root eq e) e.getMessage else s"${e.getMessage}\nCause: ${root.getMessage}"
            Failure(GenericFailure(s"Failed to compile command '${name.getOrElse("unknown")}': $reason", Some(e)))
        }
    }
  }

  private def compileCommand(yaml: YamlValue): CollectorCommand = {
    val root = obj(yaml, "the file")
    // Unknown keys are rejected rather than ignored, so a misspelt key fails to compile.
    checkKeys(root, "the file", Set("meta", "comments", "steps"))
    val meta = obj(field(root, "meta"), "meta")
    checkKeys(meta, "meta", Set("name", "type", "description", "interval", "resource-command", "requires"))

    val name = string(field(meta, "name"), "meta.name")
    // The -1 limit keeps trailing empty parts, so "a--b", "-a" and "a-" are rejected while
    // "linux-memory" and a single part such as "linux" pass.
    if (name.split("-", -1).exists(_.isEmpty)) throw new IllegalArgumentException(s"meta.name '$name' must be non-empty dash-separated parts")
    val description = optional(meta, "description").map(string(_, "meta.description")).getOrElse("")
    val requirement = optional(meta, "requires").map(tagsRequirement).getOrElse(EmptyRequirement)
    val commandType = string(field(meta, "type"), "meta.type")

    val steps = field(root, "steps") match {
      case YamlArray(elements) if elements.nonEmpty => elements
      case _ => throw new IllegalArgumentException("steps must be a non-empty list")
    }
    // Step i+1 sees only the dynamic variables step i writes
    val compiledSteps = steps.zipWithIndex.foldLeft((Vector.empty[(RemoteOperation, CollectorAwkRunner)], Set.empty[String])) {
      // The second value of the fold is replaced, not merged: if step 1 writes x and step 2 writes
      // y, step 2 may read x and step 3 may read only y; step 1 sees none.
      case ((compiled, variables), (step, index)) =>
        val (remote, runner) = compileStep(name, index + 1, step, variables)
        (compiled :+ (remote -> runner), runner.parsedVariablesKeys)
    }._1

    commandType match {
      case "interrogation" =>
        // The first of these keys present throws, so an interrogation command carrying either
        // fails.
        Seq("interval", "resource-command").filter(key => optional(meta, key).isDefined).foreach { key =>
          throw new IllegalArgumentException(s"meta.$key is for monitoring commands only")
        }
        CollectorInterrogationCommand(
          CollectorInterrogationCommandMetadata(name, description, requirement),
          compiledSteps.map { case (remote, runner) => CollectorInterrogationCommandStep(remote, new AwkInterrogationParser(runner)) })
      case "monitoring" =>
        // Duration parses text such as "1 minute"; an infinite value such as "Inf" is rejected,
        // and a missing key leaves None.
        val interval = optional(meta, "interval").map(value => Duration(scalar(value, "meta.interval")) match {
          case finite: FiniteDuration => finite
          case _ => throw new IllegalArgumentException("meta.interval must be finite")
        })
        // A missing key gives false; a value other than a YAML boolean, even the text "true",
        // throws.
        val resourceCommand = optional(meta, "resource-command").exists {
          case YamlBoolean(value) => value
          case _ => throw new IllegalArgumentException("meta.resource-command must be true or false")
        }
        CollectorMonitoringCommand(
          CollectorMonitoringCommandMetadata(name, description, requirement, interval, resourceCommand),
          compiledSteps.map { case (remote, runner) => CollectorMonitoringCommandStep(remote, new AwkMonitoringParser(runner)) })
      case other => throw new IllegalArgumentException(s"meta.type '$other' is not interrogation or monitoring")
    }
  }

  private def compileStep(commandName: String, number: Int, yaml: YamlValue, availableVariables: Set[String]): (RemoteOperation, CollectorAwkRunner) = {
    val step = obj(yaml, s"step $number")
    checkKeys(step, s"step $number", Set("remote", "parse"))

    // The remote map must have exactly one key, which names the remote compiler.
    val (remoteKey, remoteText) = single(field(step, "remote"), s"step $number remote")
    val remoteCompiler = remoteCompilers.getOrElse(remoteKey,
      throw new IllegalArgumentException(s"step $number: unknown remote '$remoteKey' (known: ${remoteCompilers.keys.toSeq.sorted.mkString(", ")})"))
    // get rethrows the remote compiler's failure, which compile's recoverWith turns into the named
    // GenericFailure.
    val remote = remoteCompiler.compile(string(remoteText, s"step $number remote")).get

    val (parserKey, code) = single(field(step, "parse"), s"step $number parse")
    if (parserKey != "awk") throw new IllegalArgumentException(s"step $number: unknown parser '$parserKey' (known: awk)")
    // TypeTag types are compared with =:=, so a remote compiler whose output is not String cannot
    // feed the awk parser.
    if (!(remoteCompiler.outputType.tpe =:= typeOf[String]))
      throw new IllegalArgumentException(s"step $number: the awk parser reads text, the '$remoteKey' remote gives ${remoteCompiler.outputType.tpe}")
    // The runner is named from the command and step, e.g. "linux-memory-step2"; get rethrows an
    // AWK compile failure with its cause kept.
    val runner = awkCompiler.compile(s"$commandName-step$number", string(code, s"step $number awk"),
      availableVariables.map(DynamicVariableKey(_): DaldatixAwkVariableKey)).get
    remote -> runner
  }

  private def tagsRequirement(yaml: YamlValue): TagsRequirement = yaml match {
    // A single-key map is one operator; and and or recurse into each list element.
    case YamlObject(fields) if fields.size == 1 =>
      val (key, value) = single(yaml, "requires")
      key match {
        // Several pairs become an AndRequirement of one check per pair; a single pair is returned
        // bare through and.
        case "equals" => and(pairs(value, key).map { case (k, v) => EqualsRequirement(k, v) })
        case "not-equals" => and(pairs(value, key).map { case (k, v) => NotEqualsRequirement(k, v) })
        case "exists" => ExistsRequirement(scalar(value, key), value = true)
        case "not-exists" => ExistsRequirement(scalar(value, key), value = false)
        case "and" => AndRequirement(list(value, key).map(tagsRequirement))
        case "or" => OrRequirement(list(value, key).map(tagsRequirement))
        case other => throw new IllegalArgumentException(s"unknown requirement '$other' (known: equals, not-equals, exists, not-exists, and, or)")
      }
    // Each key of a multi-key map is compiled as its own single-key map, so {exists: ssh, equals:
    // {os.name: linux}} means both must hold.
    case YamlObject(fields) if fields.nonEmpty =>
      // Several requirements in one map must all be met
      AndRequirement(fields.toSeq.map { case (k, v) => tagsRequirement(YamlObject(k -> v)) })
    // An empty map falls through to here as well as any scalar or list.
    case other => throw new IllegalArgumentException(s"a requirement must be a map, got: ${other.prettyPrint.trim}")
  }

  private def and(requirements: Seq[TagsRequirement]): TagsRequirement =
    if (requirements.size == 1) requirements.head else AndRequirement(requirements)

  /**
   * Keys and values may be numbers or booleans, so {port: 22} gives ("port", "22").
   */
  private def pairs(yaml: YamlValue, what: String): Seq[(String, String)] = obj(yaml, what).fields.toSeq.map {
    case (k, v) => scalar(k, what) -> scalar(v, what)
  }

  private def list(yaml: YamlValue, what: String): Seq[YamlValue] = yaml match {
    case YamlArray(elements) => elements
    case _ => throw new IllegalArgumentException(s"$what must be a list")
  }
}

object CollectorCommandDslCompiler {
  /**
   * Multiline, so ^ matches at each line; the capture stops at a quote, whitespace or #.
   */
  private val NameLine = """(?m)^\s+name:\s*["']?([^"'\s#]+)""".r

  private def obj(yaml: YamlValue, what: String): YamlObject = yaml match {
    case o: YamlObject => o
    case _ => throw new IllegalArgumentException(s"$what must be a map")
  }

  private def field(o: YamlObject, key: String): YamlValue = optional(o, key).getOrElse(throw new IllegalArgumentException(s"'$key' is missing"))

  /**
   * An explicit null value counts the same as a missing key.
   */
  private def optional(o: YamlObject, key: String): Option[YamlValue] = o.fields.get(YamlString(key)).filterNot(_ == YamlNull)

  private def checkKeys(o: YamlObject, what: String, known: Set[String]): Unit = {
    // Keys go through scalar, so a map or list used as a key throws rather than being listed.
    val unknown = o.fields.keys.map(scalar(_, what)).filterNot(known)
    if (unknown.nonEmpty) throw new IllegalArgumentException(s"unknown key(s) in $what: ${unknown.mkString(", ")}")
  }

  /**
   * The one key of a map and its value.
   */
  private def single(yaml: YamlValue, what: String): (String, YamlValue) = obj(yaml, what).fields.toSeq match {
    // Exactly one entry matches; zero or several fall to the error.
    case Seq((key, value)) => scalar(key, what) -> value
    case _ => throw new IllegalArgumentException(s"$what must have exactly one key")
  }

  private def string(yaml: YamlValue, what: String): String = yaml match {
    case YamlString(value) => value
    case _ => throw new IllegalArgumentException(s"$what must be text")
  }

  /**
   * Text, a number or a boolean as text.
   */
  private def scalar(yaml: YamlValue, what: String): String = yaml match {
    case YamlString(value) => value
    // Numbers become their decimal text, e.g. 60 gives "60".
    case YamlNumber(value) => value.toString
    case YamlBoolean(value) => value.toString
    case _ => throw new IllegalArgumentException(s"$what must be text")
  }
}

object CollectorCommandDslCompilerFactory {
  /**
   * The compiler of knowledge-base commands: SSH and HTTP remotes, AWK parsers with the tag, metric
   * and dynamic-variable functions.
   */
  def createFullCompiler(): CollectorCommandDslCompiler = {
    // Each keyword an extension declares maps to that extension; on a repeated keyword toMap keeps
    // the later extension.
    val baseExtensions: Map[String, JawkExtension] =
      Seq(new TagJawkExtension, new DoubleMetricJawkExtension, new ComplexMetricJawkExtension)
        .flatMap(extension => extension.extensionKeywords().map(_ -> extension))
        .toMap
    val awkCompiler = new CollectorAwkCompiler("", new AwkCompilerImpl(baseExtensions.asJava))
    new CollectorCommandDslCompiler(
      Map("ssh" -> new SshOperationDslCompiler, "http" -> new HttpOperationDslCompiler),
      awkCompiler)
  }
}
