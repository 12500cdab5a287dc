/*
 * Lets AWK scripts call writeTag(key, value) to record a tag on the Daldatix output.
 * validateArguments only checks that there are exactly two arguments, and invoke stores both in
 * settings.daldatixOutput.tags, returning None so that the call gives no value.
 */
package daldatix.collector.commands.parsing.awk.extension

import org.jawk.ext.JawkExtension.checkNumArgs
import daldatix.collector.commands.parsing.awk.DaldatixAwkSettings

import TagJawkExtension._
import DaldatixJawkExtension.throwUnsupportedKeyword

class TagJawkExtension extends DaldatixJawkExtension {
  override def getExtensionName(): String = "Daldatix Tag"

  override def extensionKeywords(): Array[String] = Array(KEYWORD)

  override def getAssocArrayParameterPositions(extensionKeyword: String, numArgs: Int): Array[Int] = Array.empty

  override def validateArguments(keyword: String, args: Array[AnyRef]): Unit = keyword match {
    case KEYWORD => checkNumArgs(keyword, args, 2)
    case _ => throwUnsupportedKeyword(keyword)
  }

  override protected def invoke(keyword: String, args: Array[AnyRef], settings: DaldatixAwkSettings): Option[AnyRef] = keyword match {
    case KEYWORD =>
      // Any argument, string or number, is turned into text with toString, so both key and value
      // reach the tag map as strings.
      val (key, value) = args(0).toString -> args(1).toString
      settings.daldatixOutput.tags.put(key, value)
      None
    case _ => throwUnsupportedKeyword(keyword)
  }
}

object TagJawkExtension {
    private[extension] val KEYWORD = "writeTag"
}
