/* Stand-in for the CFML server's compiler (the host of the analyzer, which can't be had here). */
package coldfusion.compiler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A node of the syntax tree that NeoTranslator builds. Named parts (attributes, LVAL, RVAL,
 * PREDICATE, ARGUMENTS) are found by name, case-insensitively; outside tags they are children too.
 */
public class Node {
    Node parent;
    Token startToken;
    /** Set on the page root only. */
    File pageFile;
    final List<Node> children = new ArrayList<Node>();
    final Map<String, Node> attributes = new TreeMap<String, Node>(String.CASE_INSENSITIVE_ORDER);

    public Node getNamedAttribute(String name) {
        return attributes.get(name);
    }

    public Node jjtGetParent() {
        return parent;
    }

    public File getPageFile() {
        return parent == null ? pageFile : parent.getPageFile();
    }

    public Token getStartToken() {
        return startToken;
    }

    public List<Node> getDirectChildren() {
        return children;
    }

    public List<Node> getAllChildren() {
        return children;
    }

    <T extends Node> T add(T child) {
        children.add(child);
        child.parent = this;
        return child;
    }

    void put(String name, Node value) {
        attributes.put(name, add(value));
    }
}
