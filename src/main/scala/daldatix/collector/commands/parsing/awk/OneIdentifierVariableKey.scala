package daldatix.collector.commands.parsing.awk

trait OneIdentifierVariableKey extends DaldatixAwkVariableKey {
	/**
	 * This is read once while the trait initialises, so identifier must not depend on subclass
	 * fields.
	 */
	override protected val identifiers = Seq(this.identifier)

	protected def identifier: String
}
