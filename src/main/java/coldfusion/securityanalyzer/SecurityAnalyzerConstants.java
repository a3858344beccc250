package coldfusion.securityanalyzer;

/**
 * Names and messages shared by the rules.
 */
public class SecurityAnalyzerConstants {

    /** The function that generates a CSRF token; its first argument is the key. */
    public static final String CSRFMETHOD = "csrfGenerateToken";

    /** The function that checks a CSRF token; its second argument is the key. */
    public static final String CSRFVERIFYTOKEN = "csrfVerifyToken";

    public static final String CSRFSTARTMESSAGE = "The form may be open to cross-site request forgery: it needs a hidden field"
            + " holding csrfGenerateToken(key), and its action page needs csrfVerifyToken(token, key).";

    public static final String FILEINJECTIONSTARTMESSAGE = "The file path may be built from user input (url, form, cookie or cgi"
            + " scope, or a function result); build it from expandPath or another path function.";

    /** The name under which a call holds its arguments. */
    public static final String ARGUMENTS = "ARGUMENTS";

    /** The name under which an if or cfif holds its condition. */
    public static final String PREDICATE = "PREDICATE";
}
