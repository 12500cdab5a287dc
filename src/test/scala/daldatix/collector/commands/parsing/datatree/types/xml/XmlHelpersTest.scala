/*
 * Parses device output to XML after dropping lines that match a regex, then queries the tree with
 * XPath through XmlChildExtractor. It also checks that malformed XML fails and that an external
 * entity does not bring in file content.
 */
package daldatix.collector.commands.parsing.datatree.types.xml

import daldatix.collector.commands.parsing.datatree.RegexLineOmitter
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class XmlHelpersTest {
  @Test def parsesOutputAfterOmittingLinesAndExtractsByXpath(): Unit = {
    // The regex drops prompt lines such as "router# show interfaces | xml" and the trailing
    // "router# ", leaving only the XML.
    val parser = new StringToXmlParser(new RegexLineOmitter("""\S+[#>] .*"""))
    val root = parser.parse(
      """router# show interfaces | xml
        |<interfaces><interface name="eth0" up="true">10</interface><interface name="eth1">20</interface></interfaces>
        |router# """.stripMargin).get
    assertEquals("interfaces", root.name)

    // The relative XPath is evaluated from the root, so it matches only eth0, the one interface
    // with up='true'.
    val up = new XmlChildExtractor().extract(root, "interface[@up='true']")
    assertEquals(Set(("eth0", Some("10"), Some("interfaces"))), up.map(n => (n.attribute("name").get, n.text, n.parent.map(_.name))))
    // `//interface` matches both interfaces whatever their attributes.
    assertEquals(2, new XmlChildExtractor().extract(root, "//interface").size)
    assertEquals(None, root.parent)
  }

  @Test def rejectsMalformedXmlAndExternalEntities(): Unit = {
    // "^$" drops only empty lines, so the inputs are parsed as given.
    val parser = new StringToXmlParser(new RegexLineOmitter("^$"))
    assertTrue(parser.parse("<a><b></a>").isFailure)
    // An external entity is neither fetched nor expanded
    val root = parser.parse("""<!DOCTYPE a [<!ENTITY x SYSTEM "file:///etc/passwd">]><a>&x;</a>""").get
    // The parsed text must not contain any of the referenced file's content.
    assertFalse(root.node.getTextContent.contains("root:"))
  }
}
