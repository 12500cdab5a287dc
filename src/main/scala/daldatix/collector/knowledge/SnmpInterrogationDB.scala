package daldatix.collector.knowledge

import java.io.InputStream

import com.google.common.base.Predicate
import org.json4s.{ DefaultFormats, jvalue2extractable, string2JsonInput }
import org.json4s.jackson.JsonMethods.parse
import org.reflections.Reflections
import org.reflections.scanners.ResourcesScanner

import scala.collection.JavaConversions.asScalaSet
import scala.collection.concurrent.TrieMap
import scala.io.Source

trait InterrogationDB {
  def getInterrogationInfo(key: String): Option[InterrogationInfo]
}

trait InterrogationInfo {
  val vendor: String
  val model: Option[String]
}

case class SnmpInterrogationInfo(
  vendor: String,
  isPrefix: Boolean,
  sysObjectId: String,
  model: Option[String]) extends InterrogationInfo {
}

class SnmpInterrogationDB extends InterrogationDB {
  private implicit val formats = DefaultFormats

  /**
   * Built once at construction, so any bad bundled JSON file makes the constructor throw. TrieMap
   * lets later puts run alongside concurrent lookups.
   */
  private val interrogationDB = TrieMap[String, SnmpInterrogationInfo](loadInitialInterrogationData.toSeq: _*)

  /**
   * Load new Interrogation Data into the data base
   * @param jsonStream - The input stream containing the JSON file
   * @return
   */
  def loadNewInterrogationData(jsonStream: InputStream): Option[SnmpInterrogationInfo] = {
    val data = parseSingleJson(jsonStream)
    // Replaces any entry with the same sysObjectId and returns the previous entry, or None if
    // there was none.
    interrogationDB.put(data.sysObjectId, data)
  }

  /**
   * Retrieves interrogation information from the data base
   *
   * @param key - requested key - either the full sysObjectId or a prefix
   * @return
   */
  override def getInterrogationInfo(key: String): Option[InterrogationInfo] = getInterrogationInfo(key, prefixOnly = false)

  private def getInterrogationInfo(key: String, prefixOnly: Boolean): Option[InterrogationInfo] = {
    interrogationDB.get(key).filter(!prefixOnly || _.isPrefix) match {
      case Some(info) => Some(info)
      case None => {
        // Strips the last dotted segment and retries, so "1.2.3" tries "1.2", then "1", then
        // returns None. A shortened key only takes an entry whose isPrefix is true, and a key with
        // no dot ends the search.
        val lastIndexOf = key.lastIndexOf(".")
        if (lastIndexOf < 0) None
        else getInterrogationInfo(key.substring(0, lastIndexOf), prefixOnly = true)
      }
    }
  }

  private def loadInitialInterrogationData = {
    val resources = getJsonResourcesFileNames("snmp-interrogation")
    // Duplicate sysObjectIds keep whichever file is folded last. Set order is unspecified, so the
    // winner is not fixed.
    resources.map(parseSingleJson).
      foldLeft(Map.empty[String, SnmpInterrogationInfo])((r, m) => r + (m.sysObjectId -> m))
  }

  /**
   * Lists all JSON resources in the classLoader.
   *
   * @param resourceDir - Package to list recursively
   * @return Set of json file names
   */
  private def getJsonResourcesFileNames(resourceDir: String): Set[String] = {
    val reflections = new Reflections(resourceDir, new ResourcesScanner())
    reflections.getResources(new Predicate[String] {
      override def apply(t: String): Boolean = t.endsWith(".json")
    }).toSet
  }

  private def parseSingleJson(resource: String): SnmpInterrogationInfo = {
    // The leading slash resolves the path from the classpath root rather than from this class's
    // package.
    val stream = getClass.getResourceAsStream("/" + resource)
    try parseSingleJson(stream) finally stream.close()
  }

  def parseSingleJson(stream: InputStream): SnmpInterrogationInfo = {
    val data = parse(Source.fromInputStream(stream).mkString).extract[Map[String, Any]]
    (data.get("vendor"), data.get("is-prefix"), data.get("sys-object-id"), data.get("model")) match {
      case (Some(vendor: String), Some(isPrefix: Boolean), Some(sysObjectId: String), model: Option[String]) =>
        SnmpInterrogationInfo(vendor, isPrefix, sysObjectId, model)
      // Accepts "is-prefix" given as a string in any case. Any other value or a missing field
      // throws.
      case (Some(vendor: String), Some(isPrefix: String), Some(sysObjectId: String), model: Option[String]) if List("true", "false").contains(isPrefix.toLowerCase) =>
        SnmpInterrogationInfo(vendor, isPrefix.toBoolean, sysObjectId, model)
      case _ => throw new RuntimeException("ERROR: Parsing of interrogation data Json Failed")
    }

  }
}

object SnmpInterrogationDB {

  def main(args: Array[String]): Unit = {
    new SnmpInterrogationDB

    println
  }
}
