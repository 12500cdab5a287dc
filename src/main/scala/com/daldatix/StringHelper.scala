/*
 * Fills ${name} placeholders from a map with commons-lang StrSubstitutor, where $${name} escapes
 * to a literal. format turns an unknown name into a Failure, while formatUnchecked leaves it in
 * the text. splitLines breaks text on LF or CRLF.
 */
package com.daldatix

import scala.collection.JavaConversions.mapAsJavaMap
import org.apache.commons.lang.text.{StrLookup, StrSubstitutor}
import scala.util.Try

object StringHelper {
  private val FORMAT_PREFIX = "${"
  private val FORMAT_SUFFIX = "}"
  private val FORMAT_ESCAPE = '$'

  def format(string: String, vars: Map[String, String]): Try[String] = {
    case class VariableDoesntExistException(variable: String) extends Exception

    val lookup = new StrLookup {
      // Throwing aborts the whole replace; otherwise StrSubstitutor would leave the unresolved
      // placeholder in the output.
      def lookup(key: String): String = vars.getOrElse(key, {
        throw VariableDoesntExistException(key)
      })
    }
    val sub = new StrSubstitutor(lookup, FORMAT_PREFIX, FORMAT_SUFFIX, FORMAT_ESCAPE)

    // Throwing inside recover yields a Failure holding the IllegalArgumentException; other
    // exceptions stay as they were.
    Try(sub.replace(string)) recover {
      case VariableDoesntExistException(variable) =>
        throw new IllegalArgumentException(s"No such variable '$variable' in '$string'")
    }
  }

  def formatUnchecked(string: String, vars: Map[String, String]): String = {
    val sub = new StrSubstitutor(mapAsJavaMap(vars), FORMAT_PREFIX, FORMAT_SUFFIX, FORMAT_ESCAPE)
    sub.replace(string)
  }

  def splitLines(string: String): Array[String] =
    string.split("\\r?\\n")
}
