/*
 * Warns when a file or directory path is built from a value in a vulnerable scope or from a call
 * outside an allowlist. Paths come from attributes of cfinclude, cffile, cfdirectory, cfdocument
 * and cfhtmltopdf, and from arguments of the listed file and directory functions. Each path is
 * judged token by token: a variable from a vulnerable scope, or a call that is not allowlisted or
 * that receives such a value, marks the path. Constants and values taken from allowlisted path
 * helpers pass. Each checked node is recorded as passing or failing under the fileinjection key,
 * and failing ones also get a warning.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTfuncparams;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASTruntimeCall;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstructureReference;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerConstants;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class FileinjectionRule
{
    /**
     * Lowercase names of the twelve functions whose arguments are checked. validate(ASTfuncparams)
     * returns without recording anything for any other call.
     */
    private static Set<String> FILEINJECTIONPRONEMETHODS = new HashSet<String>();
    
    /**
     * Lowercase names of path helpers whose result does not mark a path, as long as their own
     * arguments hold no vulnerable value.
     */
    private static Set<String> FILEINJECTIONALLOWEDFUNCTIONS;
    static
    {
        FILEINJECTIONPRONEMETHODS.add("fileopen");
        FILEINJECTIONPRONEMETHODS.add("fileread");
        FILEINJECTIONPRONEMETHODS.add("filewrite");
        FILEINJECTIONPRONEMETHODS.add("filecopy");
        FILEINJECTIONPRONEMETHODS.add("filemove");
        FILEINJECTIONPRONEMETHODS.add("filedelete");
        FILEINJECTIONPRONEMETHODS.add("fileexists");
        FILEINJECTIONPRONEMETHODS.add("directoryexists");
        FILEINJECTIONPRONEMETHODS.add("directorylist");
        FILEINJECTIONPRONEMETHODS.add("directorycreate");
        FILEINJECTIONPRONEMETHODS.add("directorydelete");
        FILEINJECTIONPRONEMETHODS.add("directoryrename");

        FILEINJECTIONALLOWEDFUNCTIONS = new HashSet<String>();
        FILEINJECTIONALLOWEDFUNCTIONS.add("getcurrenttemplatepath");
        FILEINJECTIONALLOWEDFUNCTIONS.add("expandpath");
        FILEINJECTIONALLOWEDFUNCTIONS.add("getdirectoryfrompath");
        FILEINJECTIONALLOWEDFUNCTIONS.add("getbasetemplatepath");
        FILEINJECTIONALLOWEDFUNCTIONS.add("getfilefrompath");
        FILEINJECTIONALLOWEDFUNCTIONS.add("gettemplatepath");
        FILEINJECTIONALLOWEDFUNCTIONS.add("gettempfile");
        FILEINJECTIONALLOWEDFUNCTIONS.add("gettempdirectory");
    }
    
    public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator)
    {
        // Lowercased once so the comparisons below can use plain equals.
        String tagname = node.getTagName().toLowerCase();
        String attr = "";
        
        if ("cfinclude".equals(tagname))
            attr = "template";
        else if ("cffile".equals(tagname))
            attr = "file";
        else if ("cfdirectory".equals(tagname))
            attr = "directory";
        
        // An absent attribute gives null, which _validate treats as a non-literal and records as
        // passing.
        if (attr.length() != 0){
            _validate(node.getNamedAttribute(attr), validator);
        }
        
        if ("cffile".equals(tagname)){
            Node action = node.getNamedAttribute("action");
            if (null != action){
                // Only the action's first token is read. copy, rename and move also check source
                // and destination, in addition to file.
                Vector tokens = ((ASTliteral) action).tokens;
                String t = tokens.get(0).toString().toLowerCase();
                if (t.equalsIgnoreCase("copy") || 
                    t.equalsIgnoreCase("rename") ||
                    t.equalsIgnoreCase("move")){
                    _validate(node.getNamedAttribute("source"), validator);
                    _validate(node.getNamedAttribute("destination"), validator);    
                }
            }
        }
        else if ("cfdocument".equals(tagname)){
            _validate(node.getNamedAttribute("src"), validator);
            _validate(node.getNamedAttribute("srcfile"), validator);
        }
        else if ("cfhtmltopdf".equals(tagname)){
            _validate(node.getNamedAttribute("source"), validator);
            _validate(node.getNamedAttribute("destination"), validator);    
        }
        
    }

    private static void _validate(Node pathnode, CFMLSecurityAnalyzerValidator validator) {
        boolean vulnerable = false;
        // Plain-text tokens are skipped. The first variable or call that marks the path stops the
        // scan.
        if (pathnode instanceof ASTliteral) {
            Vector tokens = ((ASTliteral) pathnode).tokens;
            for (int i = 0; i < tokens.size(); i++) {
                Object value = tokens.get(i);
                if (value instanceof ASTsimpleVariableReference || value instanceof ASTstructureReference) 
                {
                    VariableType nodetype=RulesCommon.getVariableReferenceTypeFromNode(value);
                    // A variable passes if its scope is not vulnerable, if it resolves to a
                    // constant, or if it holds the result of an allowlisted helper such as
                    // expandPath.
                    if (RulesCommon.isScopeVulnerable(nodetype) && !RulesCommon.isConstantType(nodetype) && !isFunctionAllowed(nodetype))
                    {
                        vulnerable = true;
                        break;
                    }
                } else if (value instanceof ASTruntimeCall) 
                {
                    ASTruntimeCall func = (ASTruntimeCall) value;
                    // Any call not on the allowlist counts, whatever its arguments, and an allowed one
                    // given a vulnerable value: expandPath("a") passes, expandPath(url.f) and
                    // lcase("a") do not.
                    if (isCallVulnerable(func))
                    {
                        vulnerable = true;
                        break;
                    }
                } 
            }
        }
        if (vulnerable){
            validator.collectValidationResult("fileinjection",SecurityAnalyzerConstants.FILEINJECTIONSTARTMESSAGE, null,"warning",pathnode);
            validator.collectInvalidValidationResult("fileinjection", false, pathnode);
        }
        else
            validator.collectInvalidValidationResult("fileinjection", true, pathnode);
    }
    
    /**
     * True for a call not on the allowlist, or an allowed one with an argument that holds a value
     * from a vulnerable scope.
     */
    private static boolean isCallVulnerable(ASTruntimeCall func) {
        if (!FILEINJECTIONALLOWEDFUNCTIONS.contains(func.getFunctionName().toLowerCase()))
            return true;
        for (Node arg : func.getNamedAttribute(SecurityAnalyzerConstants.ARGUMENTS).getAllChildren())
            if (RulesCommon.isScopeVulnerable(RulesCommon.getVariableReferenceTypeFromNode(arg)))
                return true;
        return false;
    }

    private static boolean isFunctionAllowed(VariableType nodetype) {
        if (!RulesCommon.isFunctionType(nodetype))
            return false;
        // For a function-typed value, getValue is read as the function name and matched lowercased
        // against the allowlist.
        String functionname = nodetype.getValue().toLowerCase();
        if (FILEINJECTIONALLOWEDFUNCTIONS.contains(functionname))
            return true;
        return false;
    }
    
    public static void validate(ASTfuncparams node, CFMLSecurityAnalyzerValidator validator) 
    {
        String functionname = node.getFunctionName().toLowerCase();
        // Returns early for any function outside FILEINJECTIONPRONEMETHODS.
        if (!FILEINJECTIONPRONEMETHODS.contains(functionname))
            return;
        int index = 0;
        for (Node value: node.getAllChildren()) 
        {
            boolean vulnerable = false;
            // index counts from 1: fileWrite(url.p, data) checks only url.p, while fileCopy(a, b)
            // checks both arguments.
            index++;
            // Only the first argument is checked, except for filemove/filecopy which check all arguments
            if (index == 1 || index > 1 && (functionname.equals("filemove") || functionname.equals("filecopy"))) {
                if (value instanceof ASTsimpleVariableReference || value instanceof ASTstructureReference) {
                    // On this path a variable fails unless it resolves to a constant or an
                    // allowlisted helper. Its scope is not consulted, so any other variable is
                    // flagged whatever its scope.
                    String nodename = RulesCommon.getVariableReferenceNameFromNode(value);
                    VariableType nodetype=RulesCommon.getVariableReferenceType(nodename, node);
                    if (!RulesCommon.isConstantType(nodetype) && !isFunctionAllowed(nodetype))
                    {
                        vulnerable = true;
                    }
                } else if (value instanceof ASTliteral) 
                {
                    // A value from a vulnerable scope anywhere in the literal counts, and so does a
                    // call as its first expression, as below. With plain text the cast or lookup
                    // throws, which is ignored.
                    try{
                        if (RulesCommon.isScopeVulnerable(RulesCommon.getVariableReferenceTypeFromNode(value)))
                            vulnerable = true;
                        // If the scope test has already set vulnerable, the flag survives a throw
                        // from this cast.
                        if (isCallVulnerable((ASTruntimeCall)value.getAllChildren().get(0)))
                        {
                            vulnerable = true;
                        }
                    }catch (Throwable e){
                        /*No Handling*/
                    }
                } 
                else if (value instanceof ASTruntimeCall){
                    if (isCallVulnerable((ASTruntimeCall)value))
                    {
                        vulnerable = true;
                    }
                }
                // Each checked argument is recorded on its own node, so fileCopy or fileMove can
                // yield two results.
                if (vulnerable){
                    validator.collectValidationResult("fileinjection",SecurityAnalyzerConstants.FILEINJECTIONSTARTMESSAGE, null,"warning",value);
                    validator.collectInvalidValidationResult("fileinjection", false, value);
                }
                else
                    validator.collectInvalidValidationResult("fileinjection", true, value);
            }
        }
    }
    
}
