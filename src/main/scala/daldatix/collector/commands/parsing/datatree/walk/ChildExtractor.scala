package daldatix.collector.commands.parsing.datatree.walk

/**
 * Finds the nodes under a node that a path names.
 *
 * @tparam N the node type
 */
trait ChildExtractor[N] {
  def extract(node: N, childrenPath: String): Set[N]
}
