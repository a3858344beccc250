package coldfusion.securityanalyzer;

import coldfusion.filter.FusionContext;

/**
 * Helpers shared by the validator and the rules.
 */
public class SecurityAnalyzerUtils {

    /** A context under which the page at path can be translated outside a request. */
    public static FusionContext getDummyFusionContext(String path) {
        return new FusionContext();
    }

    /** Logs the exception as one line on stderr. */
    public static void logException(Exception e, String level) {
        System.err.println(level + ": " + e);
    }
}
