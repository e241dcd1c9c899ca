/*
 * Replacement of the XML helper library, which no registry serves. The parsing is the platform's
 * own DOM parser; this only walks its elements.
 */
package tools.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

public class XMLParser {

    /** The root element of the document. Throws on text that is not well-formed XML. */
    public static IXMLNode parseString(String xml) throws Exception {
        return new ElementNode(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement());
    }

    private static class ElementNode implements IXMLNode {
        private final Element mElement;

        ElementNode(Element element) {
            mElement = element;
        }

        @Override
        public void get(String name, GVisitor<IXMLNode> visitor) {
            for (Node child = mElement.getFirstChild(); null != child; child = child.getNextSibling()) {
                if (Node.ELEMENT_NODE == child.getNodeType() && name.equals(child.getNodeName())) {
                    visitor.visit(new ElementNode((Element) child));
                }
            }
        }

        @Override
        public String getValue(String attribute) {
            return mElement.getAttribute(attribute);
        }
    }
}
