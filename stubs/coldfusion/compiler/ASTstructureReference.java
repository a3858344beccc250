/* Stand-in for the CFML server's compiler (the host of the analyzer, which can't be had here). */
package coldfusion.compiler;

/**
 * A dotted name such as url.f; its start token is the name as written.
 */
public class ASTstructureReference extends Node {
}
