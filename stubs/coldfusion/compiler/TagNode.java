/* Stand-in for the CFML server's compiler (the host of the analyzer, which can't be had here). */
package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * A CF tag. Its attribute values are named attributes, not children.
 */
public class TagNode extends Node {
    String tagName;

    public String getTagName() {
        return tagName;
    }

    /** The attribute values, then the children. */
    public List<Node> getAllChildren() {
        List<Node> all = new ArrayList<Node>(attributes.values());
        all.addAll(children);
        return all;
    }

    void put(String name, Node value) {
        attributes.put(name, value);
        value.parent = this;
    }
}
