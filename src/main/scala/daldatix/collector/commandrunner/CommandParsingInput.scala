/*
 * Models parsing input as steps keyed by dynamic-variable bindings to data.
 */
package daldatix.collector.commandrunner

case class CommandParsingInput(steps: Seq[CommandStepParsingInput[_]])

object CommandParsingInput {
  /**
   * Wraps raw text as one step with no variables.
   */
  def fromRaw(input: String) = CommandParsingInput(Seq(CommandStepParsingInput(Map(Map.empty[String, String] -> input))))
}

case class CommandStepParsingInput[A](dynamicVariablesToData: Map[Map[String, String], A])
