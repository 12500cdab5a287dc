/*
 * Builds and holds the collector's command set by merging the hardcoded commands with commands
 * compiled from DSL files in a bundled tree and in a directory on disk. A call to reloadKbEntities
 * reads both sources through compileFile, lets disk files override bundled ones of the same name,
 * rejects names taken by hardcoded commands and keeps one command per duplicated name. It then
 * stores the result in a volatile field with a single assignment. ready and getCommands read that
 * field, so ready is false until a reload stores at least one command.
 */
package daldatix.collector.knowledge

import daldatix.collector.commands.dsl.{CollectorCommandDslCompiler, CollectorCommandDslCompilerFactory}
import java.nio.file.Path

import com.amazonaws.util.StringInputStream
import com.daldatix.filesystem.FileUtils
import com.typesafe.scalalogging.StrictLogging
import daldatix.collector.commands.hardcoded.HardcodedCommandsFactory
import daldatix.collector.loggers.IndLoggers
import daldatix.collector.commands.{CollectorCommand, CollectorCommandType}
import org.apache.commons.io.FilenameUtils

import scala.util.control.NonFatal
import scala.util.{Failure, Success}

/**
  * Contains the collector's knowledge base
  */
class KnowledgeBase(entitiesPath: String,
                    hardcodedCommands: Set[CollectorCommand],
                    commandsCompiler: CollectorCommandDslCompiler,
                    knowledgeReader: KnowledgeReader) extends StrictLogging {
  /**
   * The set is replaced as a whole on each reload and never changed in place, so a reader on
   * another thread sees either the old set or the new one.
   */
  @volatile private var commands = Set.empty[CollectorCommand]

  /**
   * Compile and naming errors go to this logger, while progress messages use the class logger.
   */
  private val knowledgeLogger = IndLoggers.knowledgeLogger

  /**
    * Is the KnowledgeBase ready to use
    * @return true/false
    */
  def ready(): Boolean = commands.nonEmpty

  /**
   * Reloads the knowledge base entities.
   */
  def reloadKbEntities(): Unit = {
    logger.info("Reloading knowledge base")

    // Obtain commands from inside the JAR and from the file-system
    val compiledCommands = readCompiledCommands()
    val fsCommands = readCommandsFromFileSystem(entitiesPath)

    val fsCommandsNames = fsCommands.map(_.meta.name)
    // Disk commands win: if both sources define "ping", only the disk version stays, and bundled
    // commands with other names are added.
    val dynamicCommands = fsCommands ++ compiledCommands.filterNot(command => fsCommandsNames.contains(command.meta.name))

    // Validate commands with hardcoded names
    val (commandsWithForbiddenName, commandsWithValidName) = dynamicCommands.partition(
      cmd => hardcodedCommands.exists(_.meta.name == cmd.meta.name)
    )

    // A command whose name matches a hardcoded one is dropped and only logged, so the hardcoded
    // command keeps that name.
    commandsWithForbiddenName.foreach(
      forbidden => knowledgeLogger.error(s"Command cannot use the name '${forbidden.meta.name}' since a hardcoded commands uses it")
    )

    // Ensure not to have duplicate commands
    val nameToCommands = commandsWithValidName.groupBy(_.meta.name)
    // A name shared by several commands, for example two disk files both compiling to "scan", goes
    // to duplicateCommands, and every other group passes through unchanged.
    val (duplicateCommands, uniqueCommands) = nameToCommands.partition { case (_, commands) => commands.size > 1 }

    val arbitrarySelectedCommands = for ((name, commands) <- duplicateCommands) yield {
      knowledgeLogger.error(s"More than one command (${commands.size}) appears with the name '$name'; one of these commands is arbitrarily chosen to be used")
      // The command that survives depends on the set's iteration order, not on file order.
      commands.head
    }

    // Store the uniquified set of commands
    commands = hardcodedCommands ++ uniqueCommands.values.flatten ++ arbitrarySelectedCommands
    // The first use of knowledgeBaseVersion here reads the version file.
    logger.info(s"Knowledge base reloaded. KB size = ${commands.size}, $knowledgeBaseVersion")

    // These filters run on the newly stored set, so the counts include hardcoded commands of each
    // type; the results are only logged.
    val interrogationCmds = getAllInterrogationCommands()
    val monitoringCmds = getAllMonitoringCommands()

    logger.info(s"Interrogation commands = ${interrogationCmds.size}")
    logger.info(s"Interrogation commands name = ${interrogationCmds.map(_.meta.name)}")
    logger.info(s"Monitor command commands = ${monitoringCmds.size}")
    logger.info(s"Monitor command commands name = ${monitoringCmds.map(_.meta.name)}")
  }

  /**
    * Returns the current set of commands
    */
  def getCommands() = new CollectorCommands(commands)

  /**
   * Reads DSL files under "parsers" through the knowledge reader, and flatten drops the None
   * results of files that failed to compile.
   */
  private def readCompiledCommands(): Set[CollectorCommand] = knowledgeReader.walkPathAndParse[Option[CollectorCommand]](
    KnowledgeBase.BUILTIN_COMMANDS_FILE_TREE_ROOT,
    compileFile,
    isKnowledgeBaseFile
  ).flatten

  /**
   * Uses the same file filter and compiler as the bundled read, but walks a directory on disk
   * starting at root.
   */
  protected def readCommandsFromFileSystem(root: String): Set[CollectorCommand] = FileUtils.walkFileTreeAndParse[CollectorCommand](
    root,
    compileFile,
    isKnowledgeBaseFile
  ).flatten

  /**
   * The extension check is case-sensitive against "ind", so a file named "a.IND" is skipped.
   */
  private def isKnowledgeBaseFile(file: Path) = KnowledgeBase.EXTENSION == FilenameUtils.getExtension(file.toString)

  /**
   * A Failure result and any non-fatal exception both become None after logging, so one bad file
   * never stops a reload, while fatal errors still propagate.
   */
  private def compileFile(file: Path, text: String): Option[CollectorCommand] = {
    logger.info(s"Compiling file '$file'")

    try {
      commandsCompiler.compile(text) match {
        case Success(command) =>
          logger.info(s"Compiled '${command.meta.name}' command from '$file'")
          Some(command)
        case Failure(cause) =>
          knowledgeLogger.error(s"Failed to compile a command from '$file'. Cause: $cause")
          None
      }
    } catch {
      case NonFatal(e) =>
        knowledgeLogger.error(s"Encountered an unexpected exception while compiling a command from '$file'", e)
        None
    }
  }

  private def getAllMonitoringCommands(): Set[CollectorCommand] = {
    commands.filter(command => KbCollectorCommandTypeQueryCriteria(CollectorCommandType.Monitoring).matches(command))
  }

  private def getAllInterrogationCommands(): Set[CollectorCommand] = {
    commands.filter(command => KbCollectorCommandTypeQueryCriteria(CollectorCommandType.Interrogation).matches(command))
  }

  /**
   * A missing file gives "Unknown" for every field, and each missing key defaults to "Unknown" on
   * its own. Because the value is lazy, it is read once per instance and not refreshed by later
   * reloads.
   */
  private lazy val knowledgeBaseVersion = {
    knowledgeReader.readFile(KnowledgeBase.VERSION_PROPERTIES_PATH).map(contents => {
      val properties = new java.util.Properties

      properties.load(new StringInputStream(contents))

      KnowledgeBaseVersion(
        properties.getProperty("daldatix.knowledge.version", KnowledgeBase.UNKNOWN_VERSION),
        properties.getProperty("daldatix.knowledge.revision", KnowledgeBase.UNKNOWN_VERSION),
        properties.getProperty("daldatix.knowledge.buildDate", KnowledgeBase.UNKNOWN_VERSION),
        properties.getProperty("daldatix.knowledge.buildNumber", KnowledgeBase.UNKNOWN_VERSION))
    }).getOrElse(
      KnowledgeBaseVersion(
        KnowledgeBase.UNKNOWN_VERSION,
        KnowledgeBase.UNKNOWN_VERSION,
        KnowledgeBase.UNKNOWN_VERSION,
        KnowledgeBase.UNKNOWN_VERSION))
  }
}

object KnowledgeBase {
  private val BUILTIN_COMMANDS_FILE_TREE_ROOT = "parsers"
  private val EXTENSION = "ind"
  private val VERSION_PROPERTIES_PATH = "meta/knowledge-version.properties"
  private val UNKNOWN_VERSION = "Unknown"
}

class KnowledgeBaseFactory {
  /**
   * Each call builds new hardcoded commands, a new compiler and a new reader for a new knowledge
   * base.
   */
  def create(entitiesPath: String) = {
    val hardcodedCommands = HardcodedCommandsFactory.createAll()
    val dslCompiler = CollectorCommandDslCompilerFactory.createFullCompiler()
    val knowledgeReader = new KnowledgeReader()
    new KnowledgeBase(entitiesPath, hardcodedCommands, dslCompiler, knowledgeReader)
  }
}

/**
  * Contains information about the source of the KnowledgeBase
  */
case class KnowledgeBaseVersion(version: String, revision: String, buildDate: String, buildNumber: String) {
  /**
   * Appended to the reload log line.
   */
  override def toString: String = s"version = $version, rev = $revision, build $buildNumber from $buildDate"
}
