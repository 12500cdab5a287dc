package daldatix.collector.commands.parsing.datatree

/**
 * Drops lines of a raw output before it is parsed into a tree.
 */
trait LineOmitter {
  def omit(raw: String): String
}

/**
 * Keeps every line.
 */
object NoLineOmitter extends LineOmitter {
  override def omit(raw: String): String = raw
}

/**
 * Drops every line that matches the regular expression as a whole, e.g. a prompt or a banner.
 */
class RegexLineOmitter(regex: String) extends LineOmitter {
  override def omit(raw: String): String = raw.split("\n", -1).filterNot(_.matches(regex)).mkString("\n")
}
