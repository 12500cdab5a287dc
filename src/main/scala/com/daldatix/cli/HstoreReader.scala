package com.daldatix.cli

import java.util

/**
 * Reads text in the PostgreSQL hstore form, e.g. `"key"=>"value", "key2"=>"value2"`. Keys and
 * values may be double-quoted (with backslash escapes) or bare words; pairs are separated by
 * commas or white space; a bare NULL value is read as null.
 */
object HstoreReader {

  private val Quoted = """"((?:[^"\\]|\\.)*)""""
  private val Bare = """([^\s,=>"]+)"""
  private val Pair = s"""\\s*(?:$Quoted|$Bare)\\s*=>\\s*(?:$Quoted|$Bare)\\s*,?""".r

  /**
   * @throws IllegalArgumentException when the text is not in hstore form.
   */
  def fromString(hstore: String): util.Map[String, String] = {
    val result = new util.LinkedHashMap[String, String]()
    var position = 0
    while (hstore.substring(position).trim.nonEmpty) {
      val m = Pair.findPrefixMatchOf(hstore.substring(position))
        .getOrElse(throw new IllegalArgumentException(s"Invalid hstore text at position $position: '$hstore'"))
      val key = Option(m.group(1)).map(unescape).getOrElse(m.group(2))
      val value = Option(m.group(3)).map(unescape).getOrElse(if (m.group(4).equalsIgnoreCase("NULL")) null else m.group(4))
      result.put(key, value)
      position += m.end
    }
    result
  }

  private def unescape(s: String): String = s.replaceAll("""\\(.)""", "$1")
}
