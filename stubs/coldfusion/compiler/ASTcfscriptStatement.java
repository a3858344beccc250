/* Stand-in for the CFML server's compiler (the host of the analyzer, which can't be had here). */
package coldfusion.compiler;

/**
 * A cfset, cfif or cfelseif tag, or a script statement. An assignment has LVAL and RVAL, an if its PREDICATE; the body follows them among the children.
 */
public class ASTcfscriptStatement extends Node {
}
