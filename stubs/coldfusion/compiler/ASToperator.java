/* Stand-in for the CFML server's compiler (the host of the analyzer, which can't be had here). */
package coldfusion.compiler;

/**
 * A unary or binary operator; its children are its operands.
 */
public class ASToperator extends Node {
}
