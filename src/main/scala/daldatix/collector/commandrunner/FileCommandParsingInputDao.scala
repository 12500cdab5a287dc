package daldatix.collector.commandrunner

import java.io.File
import java.nio.file.{Path, Paths}

import daldatix.collector.commandrunner.FileCommandParsingInputDao.{CommandParsingInputDescriptor, CommandStepParsingInputDescriptor, ENCODING}
import org.apache.commons.io.{FileUtils, FilenameUtils}
import spray.json._
import spray.json.DefaultJsonProtocol._

import scala.util.control.NonFatal

/**
 * Add capability to read/write [[CommandParsingInput]] from/to file system
 */
class FileCommandParsingInputDao {

  implicit private val stepDescriptorJsonFormat: RootJsonFormat[CommandStepParsingInputDescriptor] =
    FileCommandParsingInputDao.CommandStepParsingInputDescriptorFormat
  implicit private val inputDescriptorJsonFormat = jsonFormat1(CommandParsingInputDescriptor)

  /**
   * Read the [[CommandParsingInput]] that resides in the given input path.
   *
   * @param inputPath the input path to read from.
   * @return optional [[CommandParsingInput]]. If the input file doesn't exist - return [[None]],
   *         otherwise return [[Some]]
   */
  def read(inputPath: String): Option[CommandParsingInput] = {
    val inputDescriptorFile = new File(inputPath)
    val inputDirectoryPath = resolveInputDirectory(inputPath)

    if (inputDescriptorFile.exists() && inputDescriptorFile.isFile) {
      val rawFile = FileUtils.readFileToString(inputDescriptorFile)

      try {
        // Any failure makes the whole file count as raw content, not None: bad JSON, a wrong
        // shape, or a data file that can't be read inside toInput.
        val descriptor = rawFile.parseJson.convertTo[CommandParsingInputDescriptor]
        Some(toInput(descriptor, inputDirectoryPath))
      } catch {
        // Once we have exception in parsing this content in the new format - wrap the input as raw
        // and return it.
        case NonFatal(_) => Some(CommandParsingInput.fromRaw(rawFile))
      }
    } else {
      None
    }
  }

  /**
   * Write the given [[CommandParsingInput]] to the given input path.
   * Note: if input path already exists - it will be overriden.
   *
   * @param inputPath the input path to write to
   * @param input the input to write
   */
  def write(inputPath: String, input: CommandParsingInput): Unit = {
    val inputFileName = FilenameUtils.getBaseName(inputPath)
    val inputDirectoryPath = resolveInputDirectory(inputPath)

    // Save data for each CommandStepParsingInput
    def writeStepInput(stepInput: CommandStepParsingInput[_], stepIndex: Int): CommandStepParsingInputDescriptor = {
      val dynamicVariablesToDataPath = stepInput.dynamicVariablesToData.toSeq.zipWithIndex.map { case ((dynamicVariables, data), i) =>
        // Note: if this path already exists - it will be override
        val fileName = s"${inputFileName}_${stepIndex}_$i"
        val filePath = inputDirectoryPath.resolve(fileName)

        FileUtils.writeStringToFile(filePath.toFile, data.toString, ENCODING)
        dynamicVariables -> fileName
      }

      CommandStepParsingInputDescriptor(dynamicVariablesToDataPath.toMap)
    }

    val stepDescriptors = input.steps.zipWithIndex.map { case (stepInput, i) => writeStepInput(stepInput, i) }
    val inputDescriptor = CommandParsingInputDescriptor(stepDescriptors)

    FileUtils.writeStringToFile(new File(inputPath), inputDescriptor.toJson.prettyPrint)
  }

  private def resolveInputDirectory(inputPath: String): Path = Paths.get(inputPath).getParent

  private def toInput(descriptor: CommandParsingInputDescriptor, inputDirectoryPath: Path): CommandParsingInput = {
    val steps = descriptor.steps.map { stepDescriptor =>
      // mapValues is lazy, and the view.force below reads every data file now, so read errors
      // surface inside read()'s try.
      val dynamicVariablesToData = stepDescriptor.dynamicVariablesToDataPath.mapValues { dataPath =>
        var dataFile = new File(dataPath)

        // If data file path is not absolute - consider is as relative path
        if (!dataFile.isAbsolute) {
          // Paths that are already absolute are used as they are.
          dataFile = inputDirectoryPath.resolve(dataPath).toFile
        }

        FileUtils.readFileToString(dataFile, ENCODING)
      }

      // type of CommandStepParsingInput[String] is used since at this point we don't have any other type information.
      CommandStepParsingInput[String](dynamicVariablesToData.view.force)
    }

    CommandParsingInput(steps)
  }
}

/**
 * Contains implementation details related to [[FileCommandParsingInputDao]].
 */
object FileCommandParsingInputDao {
  private val ENCODING = "UTF-8"

  /**
   * Descriptor for [[CommandParsingInput]] for easy serialization/deserialization
   */
  case class CommandParsingInputDescriptor(steps: Seq[CommandStepParsingInputDescriptor])

  /**
   * Descriptor for [[CommandStepParsingInput]] for easy serialization/deserialization
   */
  case class CommandStepParsingInputDescriptor(dynamicVariablesToDataPath: Map[Map[String, String], String])

  /**
   * Custom spray formatter to allow (de)serialization of [[CommandStepParsingInputDescriptor]]
   */
  implicit object CommandStepParsingInputDescriptorFormat extends RootJsonFormat[CommandStepParsingInputDescriptor] {
    private val VARIABLES = "variables"
    private val PATH = "path"

    override def write(obj: CommandStepParsingInputDescriptor): JsValue = {
      // The keys are maps, and JSON object keys must be strings, so each entry is written as an
      // array element holding both parts.
      val objects = obj.dynamicVariablesToDataPath.toVector.map {
        case (variables, path) => JsObject(
          VARIABLES -> variables.toJson,
          PATH -> path.toJson
        )
      }

      JsArray(objects)
    }

    override def read(json: JsValue): CommandStepParsingInputDescriptor = {
      // Anything other than a JSON array throws a MatchError here, which also makes read() treat
      // the file as raw.
      val tuples = json match {
        case JsArray(objects) => objects.map(obj => {
          // getFields returns only the fields that are present, so a missing "variables" or "path"
          // fails this pattern with a MatchError. That error is NonFatal, so read() then falls
          // back to raw input.
          val Seq(rawVariables, rawPath) = obj.asJsObject.getFields(VARIABLES, PATH)
          rawVariables.convertTo[Map[String, String]] -> rawPath.convertTo[String]
        })
      }

      // If two elements carry the same variables, the last one wins.
      CommandStepParsingInputDescriptor(tuples.toMap)
    }
  }

}
