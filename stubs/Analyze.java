/* Stand-in for the CFML server's part of an analyzer run (the host, which can't be had here). */
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;

/**
 * Runs the analyzer on the pages named on the command line and prints each result, then each
 * rule's counts of checked and flagged nodes.
 */
public class Analyze {

    public static void main(String[] args) {
        CFMLSecurityAnalyzerValidator validator = new CFMLSecurityAnalyzerValidator();
        for (String path : args)
            validator.validate(path);
        validator.getResults().forEach(System.out::println);
        validator.getCounts().forEach((rule, count) -> System.out.println(rule + ": " + count[0] + " checked, "
                + count[1] + " flagged"));
    }
}
