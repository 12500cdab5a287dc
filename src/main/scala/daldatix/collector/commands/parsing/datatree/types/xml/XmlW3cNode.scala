/*
 * Wraps a W3C DOM node and reads its name, first direct text child, element attribute and parent
 * as plain Scala values.
 */
package daldatix.collector.commands.parsing.datatree.types.xml

import org.w3c.dom.{Element, Node}

case class XmlW3cNode(node: Node) {
  def name: String = node.getNodeName

  /**
   * Only direct text children count, and the first one wins, so text inside nested elements is
   * never returned.
   */
  def text: Option[String] = {
    val children = node.getChildNodes
    (0 until children.getLength)
      .collectFirst { case i if children.item(i).getNodeType == Node.TEXT_NODE => children.item(i).getTextContent }
  }

  def attribute(name: String): Option[String] = {
    node match {
      // Checking hasAttribute first makes a missing attribute come back as None.
      case n: Element if n.hasAttribute(name) => Option(n.getAttribute(name))
      case _ => None
    }
  }

  /**
   * The Document node is filtered out, so the root element's parent is None.
   */
  def parent: Option[XmlW3cNode] = {
    Option(node.getParentNode)
      .filterNot(_.getNodeType == Node.DOCUMENT_NODE)
      .map(XmlW3cNode)
  }
}
