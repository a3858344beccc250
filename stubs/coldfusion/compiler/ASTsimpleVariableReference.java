/* Stand-in for the CFML server's compiler (the host of the analyzer, which can't be had here). */
package coldfusion.compiler;

/**
 * A plain name such as x; its start token is the name.
 */
public class ASTsimpleVariableReference extends Node {
}
