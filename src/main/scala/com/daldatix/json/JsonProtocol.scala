/*
 * Supplies spray-json formats for java.util.List and Joda DateTime, alongside the snake-case and
 * field-validation traits. Lists map to JSON arrays element by element, and dates are written and
 * parsed as ISO-8601 strings with the full dateTime pattern.
 */
package com.daldatix.json

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import spray.json._

import scala.collection.JavaConverters._

trait JsonProtocol extends SprayJsonSupport with SnakeCaseSprayJsonSupport with JsObjectFieldValidation {

  implicit def javaListFormat[T :JsonFormat] = new RootJsonFormat[java.util.List[T]] {
    def write(list: java.util.List[T]) = JsArray(list.asScala.map(_.toJson).toVector)
    def read(value: JsValue) = value match {
      // Each element is converted with the implicit format for T; any non-array value raises a
      // deserialization error instead.
      case JsArray(elements) => elements.map(_.convertTo[T])(collection.breakOut).asJava
      case x => deserializationError("Expected List as JsArray, but got " + x)
    }
  }

  implicit object DateJsonFormat extends RootJsonFormat[DateTime] {

    private val parserISO = ISODateTimeFormat.dateTime();

    override def write(obj: DateTime) = JsString(parserISO.print(obj))

    override def read(json: JsValue): DateTime = json match {
      // A string that does not fit the pattern makes Joda throw IllegalArgumentException, not
      // DeserializationException.
      case JsString(s) => parserISO.parseDateTime(s)
      case _ =>
        throw new DeserializationException(s"Failed to deserialize into DateTime: ${json.prettyPrint}")
    }
  }
}
