/*
 * Replacement of the XML helper library, which no registry serves: a visitor of nodes.
 */
package tools.xml;

public interface GVisitor<T> {
    void visit(T node);
}
