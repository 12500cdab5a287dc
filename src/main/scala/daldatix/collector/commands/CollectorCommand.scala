package daldatix.collector.commands

import daldatix.collector.commands.remote.RemoteOperation
import daldatix.collector.commands.parsing._

/**
  * A command that can be run as part of a collector package.
  */
trait CollectorCommand {
	/**
	  * The metadata describing this command.
	  * @return The metadata describing this command.
	  */
	def meta: CollectorCommandMetadata

	/**
	  * A sequence of steps taken by this collector to retrieve specific information from the remote device.
	  * @return A sequence of steps taken by this collector to retrieve specific information from the remote device.
	  */
	def steps: Seq[CollectorCommandStep[_]]
}

/**
  * Describes a command.
  */
trait CollectorCommandMetadata {
	/**
	  * The name of the command.
	  * @return The name of the command.
	  */
	def name: String

	/**
	  * Type of the collector command.
	  * @return Type of the collector command.
	  */
	def commandType: CollectorCommandType.CollectorCommandType

	/**
	  * Description of the command.
	  * @return Description of the command.
	  */
	def description: String

	/**
	  * The requirements for the tags set of a device in order for it to be able to execute this command.
	  * @return The requirements for the tags set of a device in order for it to be able to execute this command.
	  */
	def tagRequirements: TagsRequirement
}

/**
  * Describes the type of a command.
  */
object CollectorCommandType extends Enumeration {
	/**
	 * This alias lets fields be typed as CollectorCommandType.CollectorCommandType instead of
	 * Enumeration#Value.
	 */
	type CollectorCommandType = Value
	/**
	  * Specifies a command that is executed just once per device.
	  */
	val Interrogation = Value
	/**
	  * Specifies a command that is executed multiple times (once per set period of time).
	  */
	val Monitoring = Value
}

/**
  * A single step of a CollectorCommand. More specifically a CollectorCommand is split into a list of CollectorCommandSteps,
  * in order to facilitate certain collection flows. For example a step where we need to retrieve a file from the device's
  * file system, and then one or more command steps that parse information from the file.
  *
  * @tparam A The resulting type of parsing the result of the remote operation specified by this step.
  */
trait CollectorCommandStep[A] {
	/**
	  * The remote operation to perform in order for this command step to complete.
	  * @return The remote operation to perform in order for this command step to complete.
	  */
	def remote: RemoteOperation

	/**
	  * The parser that turns the result of the remote operation into a value of type A.
	  * @return The parser that turns the result of the remote operation into a value of type A.
	  */
	def parser: CollectorParser[A]
}

/**
  * A requirement for a set of tags. The result of this abstraction will be the ability to answer the question: does the provided set of tags fulfill the requirement?
  */
sealed trait TagsRequirement {
	/**
	  * True if, and only if, the provided set of tags match the requirement.
	  * @param tags The tags to check if they match the requirement.
	  * @return True if, and only if, the provided set of tags match the requirement.
	  */
	def matches(tags: Map[String, String]): Boolean

	/**
	  * Returns the set of key/value pairs that explicitly appear in a equals/not equals statement.
	  * @return the set of key/value pairs that explicitly appear in a equals/not equals statement.
	  */
	def keyValuesReferenced: Set[(String, String)]
}

/**
  * A requirement that every tag set meets.
  */
case object EmptyRequirement extends TagsRequirement {
	override def matches(tags: Map[String, String]): Boolean = true

	override def keyValuesReferenced: Set[(String, String)] = Set()
}

/**
  * A tags requirement that simply checks if a specific key value pair exists in the tag set.
  * @param key The key to check for.
  * @param value The value that the key should have in order for the requirement to be met.
  */
case class EqualsRequirement(key: String, value: String) extends TagsRequirement {
	/**
	 * Map keys are unique, so at most one entry can match. A missing key, or the same key with
	 * another value, fails.
	 */
	override def matches(tags: Map[String, String]): Boolean = tags.exists(p => p._1 == key && p._2 == value)

	override def keyValuesReferenced: Set[(String, String)] = Set(key -> value)
}

/**
  * A tags requirement that is met if the given key value pair does not exist in the tag set.
  * @param key The key to check for.
  * @param value The value that the key must not have in order for the requirement to be met.
  */
case class NotEqualsRequirement(key: String, value: String) extends TagsRequirement {
	/**
	 * This is met when the key is absent or holds a different value. For example, {"os" ->
	 * "linux"} satisfies NotEquals("os", "win") and NotEquals("vendor", "x").
	 */
	override def matches(tags: Map[String, String]): Boolean = !tags.exists(p => p._1 == key && p._2 == value)

	override def keyValuesReferenced: Set[(String, String)] = Set(key -> value)
}

/**
  * A tags requirement that simply checks if a key exists in the tag set.
  * @param key The key to check for.
  * @param value If true checks that the tag set does have the key, if false checks that the key does not exist in the tag set.
  */
case class ExistsRequirement(key: String, value: Boolean) extends TagsRequirement {
	override def matches(tags: Map[String, String]): Boolean = {
		// Only the key's presence is checked. The tag's value, even an empty one, has no effect.
		if (value) tags.contains(key) else !tags.contains(key)
	}

	/**
	 * Exists names no value, so its key never shows up in keyValuesReferenced.
	 */
	override def keyValuesReferenced: Set[(String, String)] = Set()
}

/**
  * A tags requirement that combines two or more requirements. It is met if all sub-requirements are met.
  * @param requirements The sub-requirements that need to be met in order for this requirement to be met.
  */
case class AndRequirement(requirements: Seq[TagsRequirement]) extends TagsRequirement {
	/**
	 * An empty requirement list folds to true and so matches any tag set. The `&` fold has no
	 * short-circuit, so every sub-requirement is evaluated even after one has failed.
	 */
	override def matches(tags: Map[String, String]): Boolean = requirements.foldLeft(true) { (b, tr) => b & tr.matches(tags) }

	/**
	 * The union of all children's pairs; the same pair from several children appears once. Nested
	 * And/Or requirements contribute recursively.
	 */
	override def keyValuesReferenced: Set[(String, String)] = requirements.flatMap(r => r.keyValuesReferenced).toSet
}

/**
  * A tags requirement that combines two or more requirements. It is met if any of the sub-requirements are met.
  * @param requirements The sub-requirements where at least one needs to be met in order for this requirement to be met.
  */
case class OrRequirement(requirements: Seq[TagsRequirement]) extends TagsRequirement {
	/**
	 * Unlike And, an empty Or matches every tag set. The `|` fold has no short-circuit, so every
	 * sub-requirement is evaluated even after one has matched.
	 */
	override def matches(tags: Map[String, String]): Boolean = {
		// If there are no requirements, we match.
		if (requirements.nonEmpty) requirements.foldLeft(false) { (b, tr) => b | tr.matches(tags) } else true
	}

	/**
	 * Pairs from NotEquals children are included, so a referenced pair is not necessarily one a
	 * matching tag set contains.
	 */
	override def keyValuesReferenced: Set[(String, String)] = requirements.flatMap(r => r.keyValuesReferenced).toSet
}
