/* Stand-in for the CFML server's compiler (the host of the analyzer, which can't be had here). */
package coldfusion.compiler;

import java.util.Vector;

/**
 * A quoted value, a number or true/false. tokens holds its String pieces and expression nodes in
 * order; the expression nodes are its children.
 */
public class ASTliteral extends Node {
    public Vector<Object> tokens = new Vector<Object>();
}
