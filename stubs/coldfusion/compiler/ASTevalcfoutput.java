/* Stand-in for the CFML server's compiler (the host of the analyzer, which can't be had here). */
package coldfusion.compiler;

/**
 * One #expr# in text inside cfoutput; its child is the expression.
 */
public class ASTevalcfoutput extends Node {
}
