/*
 * Runs an XPath expression against a wrapped DOM node and wraps each matched node, giving an
 * unordered set; the companion object reads an integer setting from configuration.
 */
package daldatix.collector.commands.parsing.datatree.types.xml

import com.daldatix.boot.config.Configuration
import daldatix.collector.commands.parsing.datatree.walk.ChildExtractor
import javax.xml.xpath.{XPathConstants, XPathFactory}
import org.w3c.dom.NodeList

/**
 * Extracts nodes' children using XPaths
 */
class XmlChildExtractor extends ChildExtractor[XmlW3cNode] {
  override def extract(node: XmlW3cNode, childrenPath: String): Set[XmlW3cNode] = {
    val xpath = XPathFactory.newInstance().newXPath()

    xpath.evaluate(childrenPath, node.node, XPathConstants.NODESET) match {
      // Walks indexes 0 until getLength, so an expression that matches nothing gives an empty set;
      // putting the nodes into a Set drops their document order.
      case nodes: NodeList => (0 until nodes.getLength).toSet.map { i: Int => XmlW3cNode(nodes.item(i)) }
      case _ => Set()
    }
  }
}

object XmlChildExtractor {
  def getCacheSize(config: Configuration): Int = config.getInt("collector.parsers.xml.xpath-cache-size")
}
