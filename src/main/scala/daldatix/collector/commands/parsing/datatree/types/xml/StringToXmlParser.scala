package daldatix.collector.commands.parsing.datatree.types.xml

import java.io.StringReader

import javax.xml.parsers.DocumentBuilderFactory
import daldatix.collector.GenericFailure
import daldatix.collector.commands.parsing.datatree.{LineOmitter, NodeParser}
import org.xml.sax.InputSource

import scala.util.Try
import scala.util.control.NonFatal

/**
 * Parser from XML represented as String to [[XmlW3cNode]]
 *
 * @param lineOmitter omits lines from the input before it is parsed
 */
class StringToXmlParser(lineOmitter: LineOmitter) extends NodeParser[String, XmlW3cNode] {
  override def parse(rawXml: String): Try[XmlW3cNode] = Try {
    // Lines are omitted before parsing, so omitted lines never reach the XML parser.
    val omitted = lineOmitter.omit(rawXml)
    val factory = DocumentBuilderFactory.newInstance()
    // Do not resolve external entities or DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    // Entity references stay as reference nodes instead of being replaced by their text.
    factory.setExpandEntityReferences(false)
    val document = factory
      .newDocumentBuilder()
      .parse(new InputSource(new StringReader(omitted)))

    new XmlW3cNode(document.getDocumentElement)
  } recover {
    // Throwing inside recover yields a Failure holding the GenericFailure, with the parser error
    // as its cause.
    case NonFatal(e) => throw GenericFailure("Failed to parse XML", Some(e))
  }
}
