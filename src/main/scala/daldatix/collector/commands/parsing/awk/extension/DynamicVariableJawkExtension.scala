package daldatix.collector.commands.parsing.awk.extension

import daldatix.collector.commands.parsing.awk.DaldatixAwkSettings
import daldatix.collector.commands.parsing.awk.extension.DynamicVariableJawkExtension._
import daldatix.collector.commands.parsing.awk.extension.DaldatixJawkExtension._
import org.jawk.ext.JawkExtension

import scala.collection.mutable

/**
 * Implementation for the special "magic" variables that will allow scripts to interact with daldatix without requiring additional
 * cooperation from the collector.
 */
class DynamicVariableJawkExtension(outputVariableKeys: mutable.Set[String]) extends DaldatixJawkExtension {
  /**
   * Creates the extension with an empty set of output variable keys.
   */
  def this() = this(mutable.Set.empty[String])

  override def getExtensionName(): String = "Daldatix Dynamic Variable"

  override def extensionKeywords(): Array[String] = Array(KEYWORD)

  override def getAssocArrayParameterPositions(extensionKeyword: String, numArgs: Int): Array[Int] = Array.empty[Int]

  override def validateArguments(keyword: String, args: Array[AnyRef]): Unit = keyword match {
    case KEYWORD =>
      JawkExtension.checkNumArgs(keyword, args, 2)

      val key = args(0).toString
      // The key is recorded at validation time into the set passed to the constructor, so the
      // caller can see which keys the script writes.
      outputVariableKeys.add(key)
    case _ => throwUnsupportedKeyword(keyword)
  }

  override protected def invoke(keyword: String, args: Array[AnyRef], settings: DaldatixAwkSettings): Option[AnyRef] = keyword match {
    case KEYWORD =>
      val key = args(0).toString
      val value = args(1).toString

      // Values gather in a set per key. Writing the same value twice stores it once, and different
      // values for one key are all kept.
      val values = settings.daldatixOutput.dynamicVariables.getOrElseUpdate(key, mutable.Set.empty)
      values.add(value)

      // Jawk requires the method to return something...
      None
    case _ => throwUnsupportedKeyword(keyword)
  }
}

object DynamicVariableJawkExtension {
  private[extension] val KEYWORD = "writeDynamicVariable"
}
