/*
 * Stores command parsing tests on disk as one JSON descriptor plus one directory per case, placed
 * in a test tree that mirrors the command's place under a src tree. read loads the descriptor and
 * resolves each case's input and expected-output files against the descriptor's directory.
 * writeTestCase reads the current test, replaces any case with the same name, then rewrites every
 * case directory and the descriptor. The roots come from the constructor or, when absent, from
 * walking up to a src directory that has a sibling test directory. Case inputs go through the
 * given input DAO, and expected results are JSON files.
 */
package daldatix.collector.commandrunner.testing

import java.io.{File, IOException}
import java.nio.file.{Path, Paths}

import com.daldatix.filesystem.FileUtils._
import daldatix.collector.commandrunner.FileCommandParsingInputDao
import daldatix.collector.commands.execution.CommandExecutionResult
import org.apache.commons.io.{FileUtils, FilenameUtils}
import spray.json.DefaultJsonProtocol._
import spray.json._

/**
 * Each repository path overrides its root on its own; a None triggers the upward search for that
 * root only.
 */
class FileCommandParsingTestDao(inputDao: FileCommandParsingInputDao,
                                srcRepositoryPath: Option[Path] = None,
                                testRepositoryPath: Option[Path] = None) {

  import FileCommandParsingTestDao._
  import daldatix.collector.commandrunner.testing.CommandParsingTest._

  private implicit val caseJsonFormat = jsonFormat3(CommandParsingTestCaseDescriptor)
  private implicit val testJsonFormat = jsonFormat1(CommandParsingTestDescriptor)

  /**
   * A missing descriptor gives None, but a malformed descriptor or a missing case file throws
   * instead.
   */
  def read(commandPath: Path): Option[CommandParsingTest] = {
    val fullPath = resolveTestDescriptorPath(commandPath)
    if (new File(fullPath.toString).exists()) {
      val descriptor = fromFile[CommandParsingTestDescriptor](fullPath.toFile)
      Some(toCommandTest(descriptor, fullPath.getParent))
    } else {
      None
    }
  }

  def writeTestCase(commandPath: Path, testCase: CommandParsingTestCase): Unit = {
    val test = this.read(commandPath) match {
      case Some(test) => test
      case None => CommandParsingTest(Set.empty)
    }
    // Removing the same name before adding keeps one case per name, so saving case "a" twice
    // replaces it rather than leaving two entries in the set.
    val newCases = test.cases.filter(_.name != testCase.name) + testCase
    // The whole test is written back because write rebuilds the descriptor from the full case set.
    this.write(commandPath, test.copy(cases = newCases))
  }

  private def resolveTestDirectoryPath(commandPath: Path): Path = {
    val absolutePath = commandPath.toAbsolutePath

    // Resolves the main repository path when a repository path isn't specified explicitly:
    // walks up from the given path to the nearest 'src' directory that has a sibling 'test' directory,
    // and returns their parent. Fails with an IOException if no such level exists.
    def resolveMainRepositoryPath(potentialPath: Path): Path = {
      // An absolute root has no name elements, so climbing past the top directory stops here with
      // an exception instead of reaching a null parent.
      if (potentialPath.getNameCount == 0)
        throw new IOException(s"Couldn't resolve repository path in ${commandPath}")

      // Path.endsWith compares whole name elements, so only a last element exactly equal to "src"
      // matches, not a name like "mysrc".
      if (potentialPath.endsWith(REPOSITORY_SRC_DIRECTORY) && potentialPath.resolveSibling(REPOSITORY_TEST_DIRECTORY).toFile.exists()) {
        potentialPath.getParent
      } else {
        resolveMainRepositoryPath(potentialPath.getParent)
      }
    }

    val srcRepositoryPath = this.srcRepositoryPath.getOrElse {
      resolveMainRepositoryPath(absolutePath).resolve(REPOSITORY_SRC_DIRECTORY)
    }
    val testRepositoryPath = this.testRepositoryPath.getOrElse {
      resolveMainRepositoryPath(absolutePath).resolve(REPOSITORY_TEST_DIRECTORY)
    }

    val commandFileName = FilenameUtils.getBaseName(absolutePath.toString)
    // For src /r/src and command /r/src/a/b/cmd.ind, this gives a/b, and the test directory
    // becomes /r/test/a/b/cmd. A command directly in src has no parent here: /r/test/cmd.
    val commandRelativeDirectory = srcRepositoryPath.relativize(absolutePath).getParent

    Option(commandRelativeDirectory).fold(testRepositoryPath)(testRepositoryPath.resolve).resolve(commandFileName)
  }

  private def resolveTestDescriptorPath(commandPath: Path): Path = resolveTestDirectoryPath(commandPath).resolve(TEST_DESCRIPTOR_NAME)

  private def write(commandPath: Path, test: CommandParsingTest): Unit = {
    val directoryPath = resolveTestDirectoryPath(commandPath)
    // mkdirs builds the whole chain, so the single-level mkdir for each case below can rely on
    // this directory existing.
    directoryPath.toFile.mkdirs()
    def toCaseDescriptor(testCase: CommandParsingTestCase): (String, CommandParsingTestCaseDescriptor) = {
      val caseDirectoryPath = directoryPath.resolve(testCase.name)
      caseDirectoryPath.toFile.mkdir()

      val inputPath = caseDirectoryPath.resolve(INPUT_FILE_NAME).toString()
      inputDao.write(inputPath, testCase.input)

      val outputPath = caseDirectoryPath.resolve(OUTPUT_FILE_NAME)
      val expectedResult = testCase.expectedResult.toJson(CommandExecutionResultJsonFormat).prettyPrint
      FileUtils.writeStringToFile(outputPath.toFile, expectedResult)

      // Paths are stored relative to the test directory with forward slashes. toCommandTest
      // resolves them against the descriptor's parent, which is this same directory.
      val relativeTestCaseDirectory = directoryPath.relativize(caseDirectoryPath)
      val relativeInputPath = toUnixPath(relativeTestCaseDirectory.resolve(INPUT_FILE_NAME).toString)
      val relativeOutputPath = toUnixPath(relativeTestCaseDirectory.resolve(OUTPUT_FILE_NAME).toString)
      testCase.name -> CommandParsingTestCaseDescriptor(testCase.timezoneId, relativeInputPath, relativeOutputPath)
    }

    // Building the map writes each case's files as a side effect, and the map is keyed by case
    // name.
    val caseDescriptors = test.cases.map(toCaseDescriptor).toMap
    val testDescriptor = CommandParsingTestDescriptor(caseDescriptors)
    FileUtils.writeStringToFile(resolveTestDescriptorPath(commandPath).toFile, testDescriptor.toJson.prettyPrint)
  }

  private def toCommandTest(descriptor: CommandParsingTestDescriptor, testDirectoryPath: Path): CommandParsingTest = {
    val cases = descriptor.nameToCase.map {
      case (name, caseDescriptor) =>

        // An absolute path is used as is, while a relative one is joined to the test directory.
        def resolvePath(path: String): File = {
          val file = new File(path)
          if (file.isAbsolute) {
            file
          } else {
            testDirectoryPath.resolve(Paths.get(toUnixPath(path))).toFile
          }
        }

        // A missing input is reported with the case name and the path exactly as stored in the
        // descriptor.
        val input = inputDao.read(resolvePath(caseDescriptor.inputPath).toString).getOrElse(throw new IOException(s"Can't find input file of case '$name', path: ${caseDescriptor.inputPath}"))
        CommandParsingTestCase(name, caseDescriptor.timezoneId, input, fromFile[CommandExecutionResult](resolvePath(caseDescriptor.outputPath))(CommandExecutionResultJsonFormat))
    }

    CommandParsingTest(cases.toSet)
  }

  /**
   * The whole file is parsed at once. Malformed JSON or a shape that the implicit reader rejects
   * makes spray-json throw.
   */
  private def fromFile[A: JsonReader](file: File): A = {
    val raw = FileUtils.readFileToString(file)
    raw.parseJson.convertTo[A]
  }

}

/**
 * These names fix the on-disk layout, so changing one makes tests written earlier unreadable.
 */
object FileCommandParsingTestDao {

  private val REPOSITORY_SRC_DIRECTORY = "src"
  private val REPOSITORY_TEST_DIRECTORY = "test"
  private val TEST_DESCRIPTOR_NAME = "test.json"
  private val OUTPUT_FILE_NAME = "output.json"
  private val INPUT_FILE_NAME = "input.json"

  /**
   * Serialized as a JSON object with a single nameToCase field that maps case names to case
   * entries.
   */
  case class CommandParsingTestDescriptor(nameToCase: Map[String, CommandParsingTestCaseDescriptor])

  case class CommandParsingTestCaseDescriptor(timezoneId: String, inputPath: String, outputPath: String)

}
