/* Stand-in for the CFML server's compiler (the host of the analyzer, which can't be had here). */
package coldfusion.compiler;

/**
 * Any CF tag but cfset, cfif, cfelseif and cfscript.
 */
public class ASTcftag extends TagNode {
}
