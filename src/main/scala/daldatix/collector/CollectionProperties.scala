/*
 * Converts collection settings, lists of HTTP and HTTPS ports, to and from JSON with spray-json
 * and loads them from a file. The factory mixes in the protocol trait to get the implicit format,
 * and loading reads the whole file before parsing.
 */
package daldatix.collector

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import com.daldatix.json.JsObjectFieldValidation
import spray.json._

import scala.io.Source
import scala.util.Try

case class CollectionProperties(httpPorts: Seq[Int] = Seq(), httpsPorts: Seq[Int] = Seq())

object CollectionProperties {
  val COLLECTION_PROPS_JSON_FILE_NAME: String = "collection_props.json"
}

trait CollectionPropertiesProtocol extends SprayJsonSupport with DefaultJsonProtocol with JsObjectFieldValidation {
  implicit val collectionPropertiesFormat = new RootJsonFormat[CollectionProperties] {

    val HTTP_PORTS_KEY: String = "httpPorts"
    val HTTPS_PORTS_KEY: String = "httpsPorts"

    // Empty port lists are left out of the written object
    override def write(obj: CollectionProperties): JsValue = {
      // For example, ports 80 for HTTP and none for HTTPS give {"httpPorts":[80]}.
      JsObject(Map(
        HTTP_PORTS_KEY -> obj.httpPorts,
        HTTPS_PORTS_KEY -> obj.httpsPorts
      ).filter { case (_, v) => v.nonEmpty }
        .mapValues(p => p.toJson))
    }

    // Missing keys are read as empty port lists
    override def read(json: JsValue): CollectionProperties = {
      // Input that is not a JSON object, or ports that are not integers, makes read throw a
      // spray-json deserialization error.
      CollectionProperties(
        httpPorts = json.asJsObject.fields.getOrElse(HTTP_PORTS_KEY, JsArray()).convertTo[Seq[Int]],
        httpsPorts = json.asJsObject.fields.getOrElse(HTTPS_PORTS_KEY, JsArray()).convertTo[Seq[Int]]
      )
    }
  }
}

class CollectionPropertiesFactory extends CollectionPropertiesProtocol {
  def readContent(content: String) = { content.parseJson.convertTo[CollectionProperties] }
  /**
   * Because map runs inside Try, an unreadable file and a parse error both come back as a Failure.
   */
  def load(path: String): Try[CollectionProperties] = Try(Source.fromFile(path).mkString).map(readContent)
}
