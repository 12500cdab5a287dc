package com.daldatix.json

import spray.json.DefaultJsonProtocol

import scala.reflect.ClassTag

/**
 * The spray-json default formats, with the fields of case-class formats (jsonFormatN) named in
 * snake_case: `ipAddress` is written as `ip_address`.
 */
trait SnakeCaseSprayJsonSupport extends DefaultJsonProtocol {

  override protected def extractFieldNames(classTag: ClassTag[_]): Array[String] =
    super.extractFieldNames(classTag).map(SnakeCaseSprayJsonSupport.toSnakeCase)
}

object SnakeCaseSprayJsonSupport {
  /**
   * "deviceIds" gives "device_ids"; an upper-case run stays one word: "parseXMLFile" gives
   * "parse_xml_file".
   */
  def toSnakeCase(name: String): String =
    name.replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2").replaceAll("([a-z\\d])([A-Z])", "$1_$2").toLowerCase
}
