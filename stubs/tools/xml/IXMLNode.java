/*
 * Replacement of the XML helper library, which no registry serves: an element of a parsed document.
 */
package tools.xml;

public interface IXMLNode {
    /** Visits each child element with this name, in document order. */
    void get(String name, GVisitor<IXMLNode> visitor);

    /** The value of this attribute, or "" where the element has none. */
    String getValue(String attribute);
}
