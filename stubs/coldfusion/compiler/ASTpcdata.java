/* Stand-in for the CFML server's compiler (the host of the analyzer, which can't be had here). */
package coldfusion.compiler;

/**
 * Page text, HTML included.
 */
public class ASTpcdata extends Node {
    public StringBuffer buffer;
}
