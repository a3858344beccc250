/* Stand-in for the CFML server's compiler (the host of the analyzer, which can't be had here). */
package coldfusion.compiler;

/**
 * A cfscript block; its children are its statements.
 */
public class ASTcfscript extends Node {
}
