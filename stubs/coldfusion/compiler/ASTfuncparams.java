/* Stand-in for the CFML server's compiler (the host of the analyzer, which can't be had here). */
package coldfusion.compiler;

/**
 * The arguments of a call, as its children.
 */
public class ASTfuncparams extends Node {

    /** The name of the call these arguments belong to. */
    public String getFunctionName() {
        return ((ASTruntimeCall) parent).getFunctionName();
    }
}
