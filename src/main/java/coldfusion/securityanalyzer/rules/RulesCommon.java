package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTStructInitializer;
import coldfusion.compiler.ASTcfscriptStatement;
import coldfusion.compiler.ASTevalcfoutput;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASToperator;
import coldfusion.compiler.ASTruntimeCall;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstructureReference;
import coldfusion.compiler.NeoTranslator;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.compiler.Token;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.Cast;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerUtils;
import coldfusion.util.RB;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Works out what a value comes from, following assignments in the page and in the Application.cfc
 * files above it, and judges boolean attributes.
 */
public class RulesCommon {

    private static final String[] VULNERABLESCOPES = {"url.", "form.", "cookie.", "cgi."};

    /**
     * A call is a function; a reference is what its name was last assigned; a cfoutput expression
     * is its expression; a literal without expressions is a constant; a literal with expressions or
     * an operator is its first vulnerable part, else its first part that is not constant, else its
     * first part. Anything else is null.
     */
    public static VariableType getVariableReferenceTypeFromNode(Object node) {
        return getVariableReferenceTypeFromNode(node, new ArrayList<String>());
    }

    private static VariableType getVariableReferenceTypeFromNode(Object node, ArrayList<String> followed) {
        if (node instanceof String)
            return new VariableType("constant", (String) node);
        if (node instanceof ASTruntimeCall)
            return new VariableType("function", ((ASTruntimeCall) node).getFunctionName());
        if (node instanceof ASTsimpleVariableReference || node instanceof ASTstructureReference)
            return getVariableReferenceType(getVariableReferenceNameFromNode((Node) node), (Node) node, followed);
        if (node instanceof ASTevalcfoutput)
            return getVariableReferenceTypeFromNode(((Node) node).getDirectChildren().get(0), followed);
        List<?> parts;
        if (node instanceof ASTliteral) {
            if (((Node) node).getDirectChildren().isEmpty())
                return new VariableType("constant", ((ASTliteral) node).tokens.get(0).toString());
            parts = ((ASTliteral) node).tokens;
        } else if (node instanceof ASToperator)
            parts = ((Node) node).getDirectChildren();
        else
            return null;
        VariableType first = null;
        VariableType nonconstant = null;
        for (Object part : parts) {
            VariableType type = getVariableReferenceTypeFromNode(part, followed);
            if (isScopeVulnerable(type))
                return type;
            if (first == null)
                first = type;
            if (nonconstant == null && !isConstantType(type))
                nonconstant = type;
        }
        return nonconstant != null ? nonconstant : first;
    }

    /** The name as written, such as url.f. */
    public static String getVariableReferenceNameFromNode(Node node) {
        return node.getStartToken().image;
    }

    /**
     * The type of the value last assigned to name in node's page before node; a variable of that
     * name when there is none.
     */
    public static VariableType getVariableReferenceType(String name, Node node) {
        return getVariableReferenceType(name, node, new ArrayList<String>());
    }

    private static VariableType getVariableReferenceType(String name, Node node, ArrayList<String> followed) {
        VariableType type = getLastAssignedType(name, root(node), node, followed);
        return type != null ? type : new VariableType("variable", name);
    }

    /**
     * The type of the value last assigned to name in node's page up to and including current, else
     * in the Application.cfc of the page's folder or of the nearest folder above it that has one.
     * a.b.c is also found as key c of a struct literal assigned to a.b. Null when nothing is
     * found, or when name is already being followed.
     */
    public static VariableType getVariableTypeFromAppcfcsOrCurrentfile(String name, Node node, Node current,
            ArrayList<String> followed) {
        VariableType type = getLastAssignedType(name, root(node), current, followed);
        for (File dir = node.getPageFile().getAbsoluteFile().getParentFile(); type == null && dir != null; dir = dir.getParentFile()) {
            File appcfc = new File(dir, "Application.cfc");
            if (!appcfc.isFile())
                continue;
            try {
                Node app = new NeoTranslator(FusionContext.getCurrent().application).translateToASTNode(appcfc.getPath());
                type = getLastAssignedType(name, app, null, followed);
            } catch (IOException e) {
                SecurityAnalyzerUtils.logException(e, "warning");
            }
        }
        return type;
    }

    private static Node root(Node node) {
        while (node.jjtGetParent() != null)
            node = node.jjtGetParent();
        return node;
    }

    /**
     * The type of the value last assigned to name under root up to limit; null when there is none
     * or when name is already being followed.
     */
    private static VariableType getLastAssignedType(String name, Node root, Node limit, ArrayList<String> followed) {
        if (followed.contains(name.toLowerCase()))
            return null;
        Node[] value = new Node[1];
        findLastAssignment(root, name, limit, value);
        if (value[0] == null)
            return null;
        followed.add(name.toLowerCase());
        VariableType type = getVariableReferenceTypeFromNode(value[0], followed);
        followed.remove(followed.size() - 1);
        return type;
    }

    /**
     * Walks node's subtree in document order, an assignment counting once its value is read, and
     * keeps in value the last value assigned to name. True once limit has been passed.
     */
    private static boolean findLastAssignment(Node node, String name, Node limit, Node[] value) {
        for (Node child : node.getAllChildren())
            if (findLastAssignment(child, name, limit, value))
                return true;
        if (node instanceof ASTcfscriptStatement && node.getNamedAttribute("LVAL") != null) {
            String lname = getVariableReferenceNameFromNode(node.getNamedAttribute("LVAL"));
            Node rval = node.getNamedAttribute("RVAL");
            if (lname.equalsIgnoreCase(name))
                value[0] = rval;
            else if (rval instanceof ASTStructInitializer && name.toLowerCase().startsWith(lname.toLowerCase() + "."))
                for (Token key : ((ASTStructInitializer) rval).getInitializers().keySet())
                    if (key.image.equalsIgnoreCase(name.substring(lname.length() + 1)))
                        value[0] = ((ASTStructInitializer) rval).getInitializers().get(key);
        }
        return node == limit;
    }

    public static boolean isConstantType(VariableType type) {
        return type != null && "constant".equals(type.getType());
    }

    public static boolean isFunctionType(VariableType type) {
        return type != null && "function".equals(type.getType());
    }

    /** The function's name, or null when type is not a function. */
    public static String getFunctionName(VariableType type) {
        return isFunctionType(type) ? type.getValue() : null;
    }

    /** A variable of the url, form, cookie or cgi scope. */
    public static boolean isScopeVulnerable(VariableType type) {
        if (type == null || !"variable".equals(type.getType()))
            return false;
        for (String scope : VULNERABLESCOPES)
            if (type.getValue().toLowerCase().startsWith(scope))
                return true;
        return false;
    }

    /**
     * Judges a boolean tag attribute as CookieRule judges a script cookie: missing or not constant,
     * or a constant false, fails; a constant true passes.
     */
    public static void checkBooleanAttribute(String rule, TagNode node, CFMLSecurityAnalyzerValidator validator,
            String attr, String severity) {
        Node value = node.getNamedAttribute(attr);
        VariableType type = getVariableReferenceTypeFromNode(value);
        if (!isConstantType(type))
            validator.collectValidationResult(rule, attr + " " + RB.getString(RulesCommon.class, "AttribNotGiven"), null,
                    severity, node, true);
        else if (!Cast._boolean(type.getValue()))
            validator.collectValidationResult(rule, attr + " " + RB.getString(RulesCommon.class, "AttribFalse"), null,
                    severity, value, true);
        else
            validator.collectInvalidValidationResult(rule, true, node);
    }
}
