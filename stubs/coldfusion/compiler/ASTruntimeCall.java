/* Stand-in for the CFML server's compiler (the host of the analyzer, which can't be had here). */
package coldfusion.compiler;

/**
 * A function call; its arguments are the ASTfuncparams named ARGUMENTS.
 */
public class ASTruntimeCall extends Node {
    String functionName;

    public String getFunctionName() {
        return functionName;
    }
}
