/* Stand-in for the CFML server's compiler (the host of the analyzer, which can't be had here). */
package coldfusion.compiler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A struct literal {k: v, k = v}; its values are its children.
 */
public class ASTStructInitializer extends Node {
    final Map<Token, Node> initializers = new LinkedHashMap<Token, Node>();

    public Map<Token, Node> getInitializers() {
        return initializers;
    }
}
