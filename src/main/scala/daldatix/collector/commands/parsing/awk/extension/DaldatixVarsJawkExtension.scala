package daldatix.collector.commands.parsing.awk.extension

import daldatix.collector.commands.parsing.awk._
import org.jawk.jrt.IllegalAwkArgumentException

import DaldatixVarsJawkExtension._
import DaldatixJawkExtension.throwUnsupportedKeyword
import org.jawk.ext.JawkExtension.checkNumArgs

/**
 * Jawk extension which provides access to the dynamic, double, complex, tag and temporary variables provided through the Daldatix AWK container.
 * This extension allows scripts to get the current value of such variables.
 *
 * @param availableVariables the available variables in this extension
 *
 */
class DaldatixVarsJawkExtension(availableVariables: Set[DaldatixAwkVariableKey]) extends DaldatixJawkExtension {
  /**
   * An empty set of available variables makes validateArguments reject every keyword call, because
   * no key can pass the availability check.
   */
  def this() = this(Set.empty)

  override def getExtensionName(): String = "Daldatix Variables"

  override def extensionKeywords(): Array[String] = {
    Array(
      KEYWORD_DYNAMIC,
      KEYWORD_DOUBLE,
      KEYWORD_COMPLEX,
      KEYWORD_TAG,
      KEYWORD_TEMP)
  }

  override def getAssocArrayParameterPositions(extensionKeyword: String, numArgs: Int): Array[Int] = Array.empty

  override def validateArguments(keyword: String, args: Array[AnyRef]): Unit = {
    // Double takes no arguments; every other keyword takes the variable name.
    keyword match {
      case KEYWORD_DOUBLE => checkNumArgs(keyword, args, 0)
      case KEYWORD_DYNAMIC | KEYWORD_COMPLEX | KEYWORD_TAG | KEYWORD_TEMP =>
        checkNumArgs(keyword, args, 1)
        // This check lets toVariableKey cast the first argument to String without a
        // ClassCastException.
        if (!args(0).isInstanceOf[String]) {
          throw new IllegalAwkArgumentException(s"$keyword(name) expects $$name to be a string literal")
        }
      case _ => throwUnsupportedKeyword(keyword)
    }

    // Availability is checked only after the argument count and type checks, so building the key
    // cannot fail on a malformed call.
    val key = toVariableKey(keyword, args)
    if (!availableVariables.contains(key)) throw new IllegalAwkArgumentException(s"Variable ${key.toAwkString} is not available")
  }

  override protected def invoke(keyword: String, args: Array[AnyRef], settings: DaldatixAwkSettings): Option[AnyRef] = {
    val variableKey = toVariableKey(keyword, args)

    Some(settings.variables(variableKey))
  }

  private def toVariableKey(keyword: String, args: Array[AnyRef]): DaldatixAwkVariableKey = {
    // For double there are no arguments, so the identifier is null; the double key ignores it.
    val identifier = args.toSeq.headOption.map(_.asInstanceOf[String]).getOrElse(null)

    keyword match {
      case KEYWORD_DOUBLE => DoubleValueVariableKey
      case KEYWORD_DYNAMIC => DynamicVariableKey(identifier)
      case KEYWORD_COMPLEX => ComplexValueVariableKey(identifier)
      case KEYWORD_TAG => TagVariableKey(identifier)
      case KEYWORD_TEMP => TemporaryVariableKey(identifier)
      case _ => throwUnsupportedKeyword(keyword)
    }
  }
}

object DaldatixVarsJawkExtension {
  val KEYWORD_DYNAMIC = "dynamic"
  val KEYWORD_DOUBLE = "double"
  val KEYWORD_COMPLEX = "complex"
  val KEYWORD_TAG = "tag"
  val KEYWORD_TEMP = "temp"
}
