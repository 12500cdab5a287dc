package daldatix.collector.commands.parsing.datatree

import scala.util.Try

/**
 * Parses an input into the root node of a tree.
 *
 * @tparam I the input type
 * @tparam N the node type
 */
trait NodeParser[I, N] {
  def parse(input: I): Try[N]
}
