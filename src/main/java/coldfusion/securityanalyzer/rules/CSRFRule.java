/*
 * Flags HTML forms and cfform tags that post without CSRF protection. A form passes when it holds
 * a hidden field whose value calls the CSRFMETHOD token generator and the page it posts to
 * contains a CSRFVERIFYTOKEN call. For cfform, the form's nested nodes are walked to find a hidden
 * cfinput; a <form in page text is judged by the cfoutput expressions beside it. Both paths
 * resolve the action to a file beside the current page and parse it under a temporary
 * FusionContext, or use the current page's root when there is no action. The verify call is then
 * found by a recursive walk through script statements, if predicates and runtime calls.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTcfscript;
import coldfusion.compiler.ASTcfscriptStatement;
import coldfusion.compiler.ASTcftag;
import coldfusion.compiler.ASTevalcfoutput;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASToperator;
import coldfusion.compiler.ASTpcdata;
import coldfusion.compiler.ASTruntimeCall;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstart;
import coldfusion.compiler.ASTstructureReference;
import coldfusion.compiler.NeoTranslator;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.filter.FusionContext;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerConstants;
import coldfusion.securityanalyzer.SecurityAnalyzerUtils;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class CSRFRule {

    public static void validate(TagNode node,
            CFMLSecurityAnalyzerValidator validator) {

        String tagname = node.getTagName();

        // Only cfform tags are checked. The outcome is written to the pass/fail record under the
        // csrf key in both cases, and a warning is added only when no protected field is found.
        if ("cfform".equalsIgnoreCase(tagname)) {
            boolean iscsrfprotected = _validateCSRF(node, validator, null);
            if (!iscsrfprotected) {
                validator.collectValidationResult("csrf",
                        SecurityAnalyzerConstants.CSRFSTARTMESSAGE, null,
                        "warning", node);
                validator.collectInvalidValidationResult("csrf", false, node);
            } else
                validator.collectInvalidValidationResult("csrf", true, node);
        }
    }

    /**
     * Searches the descendants of node for a qualifying hidden field. Returns true only when the
     * page the form posts to, held in parent, contains a matching verify call. target is that page
     * when node lies inside the form, and null for the form itself.
     */
    private static boolean _validateCSRF(Node node, CFMLSecurityAnalyzerValidator validator, Node target) {
        
        Node actionnode = node.getNamedAttribute("action");
        // parent becomes the tree that must hold the verify call. If parsing the action page
        // throws IOException it stays the form itself, so the verify call is then sought inside
        // the form's own subtree.
        Node parent = node;
        FusionContext oldContext;
        
        // Recursive calls pass the tree already chosen for the enclosing form, so the action page
        // is parsed only at the top level. Without an action the form posts to its own page, so
        // the search climbs to the ASTstart root.
        if (null != target) {
            parent = target;
        } else if (null == actionnode) {
            //Find the parent which is an ASTStart
            while (!(parent instanceof ASTstart))
                parent = parent.jjtGetParent();
        } else {
        	
            // Only the first token of the action literal is used as the page name.
            String action = ((ASTliteral) actionnode).tokens.get(0).toString();
           
            // Resolve the action page relative to the current page's directory
            String path = node.getPageFile().getAbsolutePath();
        	// Example: page C:\site\forms\edit.cfm and action save.cfm give
        	// C:/site/forms/save.cfm. Backslashes become slashes first, so lastIndexOf finds the
        	// directory end on Windows paths too.
        	path = path.replace("\\", "/");
        	path = path.substring(0, path.lastIndexOf("/"));
            path = path + "/" + action;

            // The translator takes its application from the current context, so a dummy context
            // for the action page is installed for the parse. The caller's context is put back in
            // finally, even when translation throws.
            oldContext = FusionContext.getCurrent();
            FusionContext.setCurrent(SecurityAnalyzerUtils.getDummyFusionContext(path));
            try {
                NeoTranslator translator = new NeoTranslator(
                        FusionContext.getCurrent().application);
                parent = translator.translateToASTNode(path);
            } catch (IOException e) {
                SecurityAnalyzerUtils.logException(e, "warning");
            } finally {
                FusionContext.setCurrent(oldContext);
            }
        }

        // Only direct children are scanned here. Deeper nodes are reached by recursion, with the
        // chosen tree passed down as target.
        List<Node> childs = node.getDirectChildren();
        
        for (Node n : childs) {
            if (!(n instanceof TagNode)) {
                // A field nested in the child is checked against the form's target page.
                if (_validateCSRF(n, validator, parent))
                    return true;
                continue;
            }
            String itagname = ((TagNode) n).getTagName();
            if ("cfinput".equalsIgnoreCase(itagname)) {
                //< CFINPUT TYPE='HIDDEN' NAME="csrf" VALUE="#csrfgeneratetoken("csrfJSECURITYTOKEN")#">
                Node type = n.getNamedAttribute("type");
                //Type is something like TYPE="Hidden"
                if (type instanceof ASTliteral) {
                    // Any plain-text token equal to hidden, ignoring case, qualifies the field.
                    // Expression tokens in the type attribute are skipped.
                    Vector tokens = ((ASTliteral) type).tokens;
                    for (int i = 0; i < tokens.size(); i++) {
                        Object t = tokens.get(i);
                        if (t instanceof String) {
                            String var = (String) t;
                            if (var.equalsIgnoreCase("hidden")) {
                            	// VALUE="#csrfgeneratetoken("csrfJSECURITYTOKEN")#"
                                Node valuenode = n.getNamedAttribute("value");
                                if (valuenode != null) {
                                    // Only the value's first token is inspected.
                                    Object value = ((ASTliteral) valuenode).tokens.get(0);
                                    if (value instanceof ASTsimpleVariableReference
                                            || value instanceof ASTstructureReference) {
                                        // A variable whose resolved type is a call to the token
                                        // generator counts like a direct call. No key is known in
                                        // that case, so null is passed and a verify call with any
                                        // key matches.
                                        VariableType nodetype = RulesCommon.getVariableReferenceTypeFromNode(value);
                                        if (RulesCommon
                                                .isFunctionType(nodetype)) {
                                            String funcname = RulesCommon
                                                    .getFunctionName(nodetype);
                                            if (SecurityAnalyzerConstants.CSRFMETHOD.equalsIgnoreCase(funcname)) {
                                                // The first qualifying hidden field decides the
                                                // result: without a verify call, false is returned
                                                // at once and later fields are not examined.
                                                if (!checkCsrfVerifyMethod(parent, null)) 
                                                    return false;
                                                return true;
                                            }
                                        }
                                    }
                                    if (value instanceof ASTruntimeCall) {
                                        String funcname = ((ASTruntimeCall) value)
                                                .getFunctionName();
                                        if (SecurityAnalyzerConstants.CSRFMETHOD.equalsIgnoreCase(funcname)) {
                                            // The generator's first literal argument is the token
                                            // key: csrfGenerateToken("k") gives "k", and the
                                            // verify call must name the same key. A non-literal or
                                            // absent argument gives "", which matches only a
                                            // verify call whose second argument is also missing or
                                            // non-literal.
                                            String arg = _getArg(value, 0);
                                            if (!checkCsrfVerifyMethod(parent, arg)) 
                                                return false;
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Any other tag is searched through, since the hidden field may sit inside it.
                if (_validateCSRF(n, validator, parent))
                    return true;
            }

        }
        return false;
    }

    /**
     * Returns the first token of argument i as text, or "" when the call has i or fewer arguments
     * or argument i is not a literal.
     */
    private static String _getArg(Object value, int i) {
        List<Node> nodes = ((ASTruntimeCall) value).getNamedAttribute(SecurityAnalyzerConstants.ARGUMENTS).getAllChildren();
        String arg = "";
        if (nodes.size() > i && nodes.get(i) instanceof ASTliteral) {
            ASTliteral l = (ASTliteral) nodes.get(i);
            arg = l.tokens.get(0).toString();
        }
        return arg;
    }

    /**
     * Depth-first search of parent's subtree for a verify call with key arg, or with any key when
     * arg is null. parent is first tested as a statement. Each child is then tested as a script
     * block, a statement or a runtime call, and every grandchild is searched recursively. parent
     * is tested as a runtime call last.
     */
    private static boolean checkCsrfVerifyMethod(Node parent, String arg) {

        if (parent instanceof ASTcfscriptStatement
                && _checkCsrfVerifyMethod((ASTcfscriptStatement) parent, arg))
            return true;
        
        List<Node> childs = parent.getDirectChildren();
        
        for (Node n : childs) {

            if (n instanceof ASTcfscript) {
                for (Node inode : n.getDirectChildren()) {
                    if (inode instanceof ASTcfscriptStatement) {
                        if (_checkCsrfVerifyMethod((ASTcfscriptStatement) inode, arg))
                            return true;
                    }
                }
            }

            if (n instanceof ASTcfscriptStatement
                    && _checkCsrfVerifyMethod((ASTcfscriptStatement) n, arg))
                return true;
            if (n instanceof ASTruntimeCall) {
                if (verifyRuntimeCall((ASTruntimeCall)n, arg)) {
                    return true;
                }
            }
            
            for (Node inode : n.getDirectChildren()) {
                if (checkCsrfVerifyMethod(inode, arg))
                    return true;
            }
        }
        if (parent instanceof ASTruntimeCall) {
            if (verifyRuntimeCall((ASTruntimeCall)parent, arg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches a call named CSRFVERIFYTOKEN whose second argument, read by _getArg, equals arg
     * exactly and with case. For example, csrfVerifyToken(form.csrf, "k") matches arg "k", and a
     * null arg accepts any key.
     */
    private static boolean verifyRuntimeCall(ASTruntimeCall n, String arg) {
        String funcname = n.getFunctionName();
        if (SecurityAnalyzerConstants.CSRFVERIFYTOKEN.equalsIgnoreCase(funcname)) {
         //csrfVerifyToken("#FORM.CSRF#","csrfJSECURITYTOKEN");
             String arg2 = _getArg(n, 1);
             if (arg == null || arg.equals(arg2))
                 return true;
         }
        return false;
    }

    /**
     * Tests one script statement. For an assignment such as ok = csrfVerifyToken(...), only the
     * right-hand side is searched and its result is returned. For an if or cfif statement, the
     * predicate is checked.
     */
    private static boolean _checkCsrfVerifyMethod(ASTcfscriptStatement n,
            String arg) {
        Node key = n.getNamedAttribute("LVAL");
        Node value = n.getNamedAttribute("RVAL");
        //Verify csrfverifytoken("#FORM.CSRF#","csrfJSECURITYTOKEN");
        if (null != key) {
            if (checkCsrfVerifyMethod(value, arg))
                return true;
            else
                return false;
        }
        // Statements that are not assignments are told apart by their start token text. Any
        // statement other than if or cfif returns false here, and the caller's recursion still
        // searches its children.
        String tag = n.getStartToken().toString();
        if (tag.equalsIgnoreCase("cfif") || tag.equalsIgnoreCase("if")) {
            Node innernode = n.getNamedAttribute(SecurityAnalyzerConstants.PREDICATE);
            // For an operator predicate, each operand that is a call is tested. An operand that is
            // itself an operator contributes only its first child.
            if (innernode instanceof ASToperator) {
                for (Node iinnernode : innernode.getAllChildren()) {
                    if (iinnernode instanceof ASToperator) {
                        Node fn = iinnernode.getAllChildren().get(0);
                        if (fn instanceof ASTruntimeCall) {
                            if (checkRuntimecall((ASTruntimeCall)fn, arg)) 
                                return true;
                        }
                    } else if (iinnernode instanceof ASTruntimeCall) {
                        if (checkRuntimecall((ASTruntimeCall) iinnernode, arg)) 
                            return true;
                    }
                }
            } else if (innernode instanceof ASTruntimeCall) {
                if (checkRuntimecall((ASTruntimeCall)innernode, arg)) 
                    return true;
            } else {
                // Any other predicate shape is searched as a whole subtree.
                if (checkCsrfVerifyMethod(innernode, arg))
                    return true;
            }
        }
        return false;
    }

    /**
     * Uses the same match rule as verifyRuntimeCall and is applied to calls found in if
     * predicates.
     */
    private static boolean checkRuntimecall(ASTruntimeCall fn, String arg) {
        String funcname = fn.getFunctionName();
        if (SecurityAnalyzerConstants.CSRFVERIFYTOKEN.equalsIgnoreCase(funcname)) {
               //csrfVerifyToken("#FORM.CSRF#","csrfJSECURITYTOKEN");
             String arg2 = _getArg(fn, 1);
             if (arg == null || arg.equals(arg2)) {
                 return true;
             }
         }
        return false;
    }

    /**
     * Checks a plain HTML <form found in page text. The hidden token field is sought among the
     * nodes that share node's parent, not among node's own children.
     */
    public static void validate(ASTpcdata node,CFMLSecurityAnalyzerValidator validator) {
        // The action path below is found in this lowercased text and cut from the original one.
        String text = node.buffer.toString().toLowerCase().trim();
        if (!text.contains("<form"))
            return;
        int index;
        // parent ends as the tree to search for the verify call: the page root when no action
        // follows <form, otherwise the parsed action page, or node itself if resolving or parsing
        // throws.
        Node parent = node;
        // Takes the first "action" after "<form". The value lies between the next two quotes of
        // one kind: action="post.cfm" or action='post.cfm' gives post.cfm.
        if ((index = text.indexOf("action", text.indexOf("<form"))) == -1)
            while (!(parent instanceof ASTstart))
                parent = parent.jjtGetParent();
        else {
            
            FusionContext oldContext = FusionContext.getCurrent();
           
            try {
                // If no quote follows the action, idx1 is -1 and charAt throws. The catch below
                // logs this and leaves parent as node.
                int idx1 = text.replace('\'', '"').indexOf("\"",index);
                int idx2 = text.indexOf(text.charAt(idx1),idx1+1);
                
                String action = node.buffer.toString().trim().substring(idx1+1,idx2);
                String path = node.getPageFile().getAbsolutePath();
                path = path.replace("\\","/");
                path=path.substring(0,path.lastIndexOf("/"));
                path = path + "/" + action;

                FusionContext.setCurrent(SecurityAnalyzerUtils.getDummyFusionContext(path));
                NeoTranslator translator = new NeoTranslator(
                        FusionContext.getCurrent().application);
                parent = translator.translateToASTNode(path);

            } catch (Exception e) {
                SecurityAnalyzerUtils.logException(e, "warning");
            }
            
            // Every Exception is caught above, so this restore also runs after a failed parse.
            FusionContext.setCurrent(oldContext);
        }
        boolean isSafe = false;
        // Accepted siblings are a cf tag whose first child is a cfoutput expression whose own
        // first node calls the generator, or such an expression standing directly. The first
        // accepted sibling ends the scan.
        List<Node> childs = node.jjtGetParent().getDirectChildren();
        for (Node child : childs) {
            if (child instanceof ASTcftag) {
                if (child.getDirectChildren().size() == 0)
                    continue;
                if (!(child.getDirectChildren().get(0) instanceof ASTevalcfoutput))
                    continue;
                List<Node> ichilds = child.getDirectChildren().get(0).getDirectChildren();
                if (ichilds.size() <= 0)
                    continue;
                Node token = ichilds.get(0);
                // <input type="hidden" name="CSRF"
                // value="#csrfGenerateToken("CSRFTOKEN")#">
                if (!_validatePcdata(token, parent))
                    continue;
                isSafe = true;
                break;
            } else if (child instanceof ASTevalcfoutput) {
                if (_validatePcdata(child, parent)) {
                    isSafe = true;
                    break;
                }
            }
        }
        // Unlike the cfform path, no pass/fail record is written here; only the warning is added.
        if (!isSafe)
            validator.collectValidationResult("csrf",
                    SecurityAnalyzerConstants.CSRFSTARTMESSAGE, null,
                    "warning", node, false);
    }

    /**
     * Passes when token resolves to a call of the token generator and parent holds a verify call
     * under any key. The generator's key argument is not compared on this path.
     */
    private static boolean _validatePcdata(Node token, Node parent) {
        VariableType nodetype = RulesCommon.getVariableReferenceTypeFromNode(token);
        String funcname = RulesCommon.getFunctionName(nodetype);
        if (SecurityAnalyzerConstants.CSRFMETHOD.equalsIgnoreCase(funcname)) {
            if (checkCsrfVerifyMethod(parent, null)) return true;
        }
        return false;
    }
}
