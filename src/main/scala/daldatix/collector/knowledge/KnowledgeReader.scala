package daldatix.collector.knowledge

import java.nio.file.Path

import com.daldatix.filesystem.FileUtils
import daldatix.collector.GenericFailure

import scala.util.{Failure, Success, Try}

/**
  * A Helper to read files from knowledge path
  * for example:
  * In Zip file will look like: kb/tags/vendor/vendor.yaml
  * In Resources will look like: $project_path/resources/kb/tags/vendor/vendor.yaml
  */
class KnowledgeReader {

  /**
    * Given a path to a file, returns its content as a string
    */
  def readFile(path: String): Try[String] = {
    // The outer Try turns exceptions thrown while walking into a Failure. Flatten then merges it
    // with the Failure or Success chosen inside.
    Try {
      // Every file is accepted and its content kept unchanged. Results form a Set, so files with
      // identical contents collapse into one entry.
      val fileContents = walkPathAndParse[String](path, { (_, contents) =>
        contents
      }, _=> true)
      if (fileContents.isEmpty) {
        Failure(GenericFailure(s"Couldn't find any file in path: $path"))
      } else if (fileContents.size > 1) {
        Failure(GenericFailure(s"Found more than one file in path: $path"))
      } else {
        Success(fileContents.head)
      }
    }.flatten
  }

  /**
    * Given a path, walks the path and parses all files using the supplied parseMethod function
    */
  def walkPathAndParse[A](path: String, parseMethod: (Path, String) => A, filter: (Path) => Boolean): Set[A] = {
    // The path is appended to "kb/" with no separator added. For example,
    // "tags/vendor/vendor.yaml" becomes "kb/tags/vendor/vendor.yaml".
    FileUtils.walkClassPathAndParse[A](s"${KnowledgeReader.KNOWLEDGE_BASE_PATH}${path}", parseMethod, filter)
  }
}

object KnowledgeReader {
  private val KNOWLEDGE_BASE_PATH = "kb/"
}
