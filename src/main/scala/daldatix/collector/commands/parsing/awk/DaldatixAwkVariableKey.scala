package daldatix.collector.commands.parsing.awk

import daldatix.collector.commands.parsing.awk.extension.DaldatixVarsJawkExtension

/**
  * An daldatix awk key definition to be used at the prefix of an awk variable.
  */
sealed trait DaldatixAwkVariableKey {
  /**
    * The awk string to use before the variable name to indicate the variable type.
    */
  def toAwkString: String = {
    // Each identifier is wrapped in double quotes and the list is joined with ", ", so identifiers
    // Seq("a", "b") become "a", "b".
    val arguments = identifiers map ( arg => s""""$arg"""") mkString ", "
    // Produces keyword(args) as awk call syntax. With no identifiers the parentheses stay empty,
    // as keyword().
    s"$keyword($arguments)"
  }

  /**
    * The daldatix variable type keyword.
    */
  protected def keyword: String

  /**
    * Any identifiers that are needed for the variable type (i.e. to be passed in as arguments).
    */
  protected def identifiers: Seq[String]
}

trait OneIdentifierVariableKey extends DaldatixAwkVariableKey {
	/**
	 * This is read once while the trait initialises, so identifier must not depend on subclass
	 * fields.
	 */
	override protected val identifiers = Seq(this.identifier)

	protected def identifier: String
}

/**
  * A double type variable to be used on 'any' variables to remain true to the original awk flavor.
  */
object DoubleValueVariableKey extends DaldatixAwkVariableKey {
  override protected val keyword: String = DaldatixVarsJawkExtension.KEYWORD_DOUBLE
  /**
   * Empty on purpose: the double key takes no arguments, so its awk string is always the keyword
   * followed by ().
   */
  override protected val identifiers: Seq[String] = Seq()
}

/**
  * A dynamic daldatix variable type that takes a configuration key based on which a dynamic value will be returned by the caller.
  * @param identifier The configuration key to be used to look up a value.
  */
final case class DynamicVariableKey(identifier: String) extends OneIdentifierVariableKey {
  override protected val keyword: String = DaldatixVarsJawkExtension.KEYWORD_DYNAMIC
}

/**
  * A variable to hold a complex value.
  * @param identifier The metric to be used as the containing structure for the complex value.
  */
final case class ComplexValueVariableKey(identifier: String) extends OneIdentifierVariableKey {
  override protected def keyword = DaldatixVarsJawkExtension.KEYWORD_COMPLEX
}

/**
  * A variable to tag other values with.
  * @param identifier The tag to apply the value to.
  */
final case class TagVariableKey(identifier: String) extends OneIdentifierVariableKey {
  override protected def keyword = DaldatixVarsJawkExtension.KEYWORD_TAG
}

/**
  * A temporary variable to store values for comparison, computation, etc.
  * @param identifier A key tying the different writes/reads together.
  */
final case class TemporaryVariableKey(identifier: String) extends OneIdentifierVariableKey {
  override protected def keyword = DaldatixVarsJawkExtension.KEYWORD_TEMP
}
