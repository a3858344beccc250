package coldfusion.securityanalyzer;

import coldfusion.compiler.ASTcfscriptStatement;
import coldfusion.compiler.ASTfuncparams;
import coldfusion.compiler.ASTpcdata;
import coldfusion.compiler.NeoTranslator;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.filter.FusionContext;
import coldfusion.securityanalyzer.rules.CSRFRule;
import coldfusion.securityanalyzer.rules.CookieRule;
import coldfusion.securityanalyzer.rules.FileinjectionRule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs the rules over every node of a page and collects their results, and per rule how many
 * nodes were checked and how many failed.
 */
public class CFMLSecurityAnalyzerValidator {

    /** One line a result: file:line: severity rule: message. */
    private final List<String> results = new ArrayList<String>();

    /** Per rule: checked nodes, failed nodes. */
    private final Map<String, int[]> counts = new TreeMap<String, int[]>();

    /**
     * Translates the page at path under a dummy context and hands each node to its rules. A page
     * that can't be read or parsed is logged and skipped.
     */
    public void validate(String path) {
        FusionContext oldContext = FusionContext.getCurrent();
        FusionContext.setCurrent(SecurityAnalyzerUtils.getDummyFusionContext(path));
        try {
            visit(new NeoTranslator(FusionContext.getCurrent().application).translateToASTNode(path));
        } catch (IOException e) {
            SecurityAnalyzerUtils.logException(e, "error");
        } finally {
            FusionContext.setCurrent(oldContext);
        }
    }

    private void visit(Node node) {
        if (node instanceof TagNode) {
            CSRFRule.validate((TagNode) node, this);
            CookieRule.validate((TagNode) node, this);
            FileinjectionRule.validate((TagNode) node, this);
        } else if (node instanceof ASTpcdata)
            CSRFRule.validate((ASTpcdata) node, this);
        else if (node instanceof ASTcfscriptStatement)
            CookieRule.validate((ASTcfscriptStatement) node, this);
        else if (node instanceof ASTfuncparams)
            FileinjectionRule.validate((ASTfuncparams) node, this);
        for (Node child : node.getAllChildren())
            visit(child);
    }

    /**
     * Records a result at the file and line of node. The third argument is not used.
     */
    public void collectValidationResult(String rule, String message, String unused, String severity, Node node) {
        results.add(node.getPageFile().getPath() + ":" + node.getStartToken().beginLine + ": " + severity + " " + rule
                + ": " + message);
    }

    /**
     * Records a result; when failed is true, also counts node as a failing one.
     */
    public void collectValidationResult(String rule, String message, String unused, String severity, Node node,
            boolean failed) {
        collectValidationResult(rule, message, unused, severity, node);
        if (failed)
            collectInvalidValidationResult(rule, false, node);
    }

    /**
     * Counts a checked node under rule, failing unless valid. node may be null.
     */
    public void collectInvalidValidationResult(String rule, boolean valid, Node node) {
        int[] count = counts.computeIfAbsent(rule, k -> new int[2]);
        count[0]++;
        if (!valid)
            count[1]++;
    }

    public List<String> getResults() {
        return results;
    }

    /** Per rule: checked nodes, failed nodes. */
    public Map<String, int[]> getCounts() {
        return counts;
    }
}
