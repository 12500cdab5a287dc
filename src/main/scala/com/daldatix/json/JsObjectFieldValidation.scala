/*
 * Adds checked field lookup to spray-json objects: required names are verified first, and all
 * absent ones are reported together in a FieldMissingException.
 */
package com.daldatix.json

import spray.json.{JsObject, JsValue}

case class FieldMissingException(message: String) extends RuntimeException(message: String) {
  /**
   * For example, Seq("a","b") gives "Missing fields: [a,b]".
   */
  def this(fields: Seq[String]) = this("Missing fields: [" + fields.mkString(",") + "]")
}

trait JsObjectFieldValidation {
  implicit class FieldValidatingJsObject(val obj: JsObject) {
    def getFieldsWithValidation(fieldNames: String*): Seq[JsValue] = {
      requireField(obj.fields, fieldNames: _*)

      obj.getFields(fieldNames: _*)
    }

    /**
     * Only mandatoryFields are enforced, so an absent optional field is left out of the result.
     */
    def getFieldsWithValidation(fieldsToGet: Seq[String], mandatoryFields: Seq[String]): Seq[JsValue] = {
      requireField(obj.fields, mandatoryFields: _*)

      obj.getFields(fieldsToGet: _*)
    }
  }

  def requireField(fieldMap: Map[String, JsValue], fieldNames: String*): Unit = {
    val missingFields = fieldNames.filterNot(fn => fieldMap.contains(fn))
    if (missingFields.nonEmpty) throw new FieldMissingException(missingFields)
  }
}

object JsObjectFieldValidation extends JsObjectFieldValidation
