/*
 * Writes CFML pages into a JUnit temporary folder, runs one of them through a shared validator,
 * and compares the new result lines and the per-rule counters with expected values. validate
 * returns only the results added by that call, with the folder prefix cut off, so expected lines
 * begin with the page's path relative to the folder. Counts are not sliced and add up over every
 * validate call in a test. Action pages and Application.cfc must be written with page before the
 * page that refers to them is validated.
 */
package coldfusion.securityanalyzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs CFML pages written to a temporary folder through the validator, as the host does.
 */
public class CFMLSecurityAnalyzerValidatorTest {

    /**
     * Tails of a result line after "path:line", matching the layout "path:line: severity rule:
     * message" built by collectValidationResult.
     */
    private static final String CSRF = ": warning csrf: " + SecurityAnalyzerConstants.CSRFSTARTMESSAGE;
    private static final String FILE = ": warning fileinjection: " + SecurityAnalyzerConstants.FILEINJECTIONSTARTMESSAGE;

    /** Verifies key k1 behind a condition on a plain variable. */
    private static final String SAVE = "<cfif isPost>\n<cfif not csrfVerifyToken(form.t, \"k1\")><cfabort></cfif>\n</cfif>";

    /**
     * JUnit creates this folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * JUnit 4 makes a new test instance for each test method, so every test starts with empty
     * results and counts.
     */
    private final CFMLSecurityAnalyzerValidator validator = new CFMLSecurityAnalyzerValidator();

    private String page(String name, String text) throws IOException {
        File file = new File(dir.getRoot(), name);
        // Creates missing folders so that names such as app/c.cfm work.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    /** Validates the page and returns its results, each without the folder. */
    private List<String> validate(String name, String text) throws IOException {
        // Results pile up in the validator, so the size before the call marks where this page's
        // results begin.
        int before = validator.getResults().size();
        validator.validate(page(name, text));
        List<String> results = new ArrayList<String>();
        // The extra character drops the separator after the folder. For example, with root
        // /tmp/junit1 the line "/tmp/junit1/form.cfm:2: ..." becomes "form.cfm:2: ...".
        for (String result : validator.getResults().subList(before, validator.getResults().size()))
            results.add(result.substring(dir.getRoot().getPath().length() + 1));
        return results;
    }

    /**
     * getCounts gives null for a rule that was never counted, and that null fails this assertion.
     */
    private void assertCounts(String rule, int checked, int failed) {
        assertArrayEquals(new int[] {checked, failed}, validator.getCounts().get(rule));
    }

    @Test
    public void cfformNeedsTheSameKeyVerifiedInItsActionPage() throws IOException {
        page("save.cfm", SAVE);
        assertEquals(Arrays.asList("form.cfm:2" + CSRF), validate("form.cfm",
                "<cfform action=\"save.cfm\"><cfinput type=\"hidden\" name=\"t\" value=\"#csrfGenerateToken('k1')#\"></cfform>\n"
                + "<cfform action=\"save.cfm\"><cfinput type=\"hidden\" name=\"t\" value=\"#csrfGenerateToken('K1')#\"></cfform>\n"
                + "<cfform action=\"save.cfm\"><cfdiv><cfinput type=\"hidden\" name=\"d\" value=\"#lcase(d)#\">"
                + "<cfinput type=\"hidden\" name=\"t\" value=\"#csrfGenerateToken('k1')#\"></cfdiv></cfform>"));
        assertCounts("csrf", 3, 1);
    }

    @Test
    public void cfformTokenThroughVariableOwnPageOrMissingActionPage() throws IOException {
        page("save.cfm", SAVE);
        String field = "><cfinput type=\"hidden\" name=\"t\" value=\"#tok#\"></cfform>\n";
        assertEquals(Arrays.asList("form.cfm:3" + CSRF, "form.cfm:4" + CSRF), validate("form.cfm",
                "<cfset tok = csrfGenerateToken(\"k2\")>\n"
                + "<cfform action=\"save.cfm\"" + field
                + "<cfform action=\"gone.cfm\"" + field
                + "<cfform" + field));
        // A form without an action passes when the same page verifies the same key inside a
        // cfscript if.
        assertEquals(Arrays.asList(), validate("own.cfm", "<cfset tok = csrfGenerateToken(\"k2\")>\n<cfform" + field
                + "<cfscript>\nif (structKeyExists(form, \"t\")) { valid = csrfVerifyToken(form.t, \"k2\"); }\n</cfscript>"));
        // A key held in a variable passes when the same variable is passed to csrfVerifyToken.
        assertEquals(Arrays.asList(), validate("key.cfm", "<cfform><cfinput type=\"hidden\" name=\"t\" "
                + "value=\"#csrfGenerateToken(key)#\"></cfform>\n<cfset valid = csrfVerifyToken(form.t, key)>"));
    }

    @Test
    public void htmlFormNeedsTokenOutputBesideIt() throws IOException {
        page("save.cfm", SAVE);
        page("Post.cfm", SAVE);
        assertEquals(Arrays.asList("form.cfm:1" + CSRF), validate("form.cfm",
                "<form action=\"save.cfm\"><input name=\"q\"></form>\n"
                + "<cfoutput><form method=\"post\" action=\"Post.cfm\">"
                + "<input type=\"hidden\" name=\"t\" value=\"#csrfGenerateToken()#\"></form></cfoutput>\n"
                + "<cfoutput><form method=\"post\" action=\"save.cfm\">"
                + "<input type=\"hidden\" name=\"t\" value=\"#csrfGenerateToken()#\"></form></cfoutput>"));
        // HTML forms are expected to add nothing to the csrf counters, even the one that is
        // reported.
        assertEquals(null, validator.getCounts().get("csrf"));
    }

    @Test
    public void cookieTagsNeedHttponlyAndSecure() throws IOException {
        assertEquals(Arrays.asList("c.cfm:2: error cookiesvalidations: httponly is not given.",
                "c.cfm:2: warning cookiesvalidations: secure is set to false.",
                "c.cfm:3: warning cookiesvalidations: The cookie is set without the Secure flag."), validate("c.cfm",
                "<cfcookie name=\"a\" value=\"1\" httponly=\"true\" secure=\"yes\">\n"
                + "<cfcookie name=\"b\" value=\"1\" secure=\"no\">\n"
                + "<cfheader name=\"Set-Cookie\" value=\"c=1; HttpOnly\">\n"
                + "<cfheader name=\"Set-Cookie\" value=\"c=1; HttpOnly; Secure\">"));
        assertCounts("cookiesvalidations", 4, 2);
    }

    @Test
    public void scriptCookiesAreLookedUpInPageAndApplicationCfc() throws IOException {
        // The page sits in app/, which has no Application.cfc, so the lookup climbs to the folder
        // above. There cookie.sid.secure = true stops cookie.sid from being reported for a missing
        // secure.
        page("Application.cfc", "component {\n    cookie.sid.secure = true;\n}");
        assertEquals(Arrays.asList("app/c.cfm:2: error cookiesvalidations: httponly is set to false.",
                "app/c.cfm:3: warning cookiesvalidations: secure is not given.",
                "app/c.cfm:4: warning cookiesvalidations: httponly is not given."), validate("app/c.cfm",
                "<cfscript>\ncookie.sid = {value: \"1\", httponly: false};\n"
                + "cookie.other = {value: \"2\", \"httponly\" = true};\n"
                + "cookie.third = {httponly: isSecure(), secure: true};\n</cfscript>"));
        assertCounts("cookiesvalidations", 2, 2);
    }

    @Test
    public void fileTagsFlagPathsFromUserInputOrOtherCalls() throws IOException {
        assertEquals(Arrays.asList("f.cfm:2" + FILE, "f.cfm:4" + FILE, "f.cfm:6" + FILE, "f.cfm:7" + FILE,
                "f.cfm:8" + FILE, "f.cfm:9" + FILE), validate("f.cfm",
                "<cfset p = url.page>\n<cfinclude template=\"#p#.cfm\">\n<cfinclude template=\"header.cfm\">\n"
                + "<cffile action=\"copy\" source=\"a.txt\" destination=\"#form.d#\">\n"
                + "<cffile action=\"read\" file=\"#expandPath('a.txt')#\" variable=\"x\">\n"
                + "<cfdirectory directory=\"#cgi.path_info#\">\n"
                + "<cfdocument format=\"pdf\" src=\"#url.doc#\"></cfdocument>\n"
                + "<cfhtmltopdf source=\"#lcase('a')#\" destination=\"out.pdf\" />\n"
                + "<cffile action=\"read\" file=\"#expandPath(url.f)#\" variable=\"x\">"));
        assertCounts("fileinjection", 12, 6);
    }

    @Test
    public void fileFunctionsFlagArgumentsFromVariablesOrOtherCalls() throws IOException {
        assertEquals(Arrays.asList("f.cfm:2" + FILE, "f.cfm:4" + FILE, "f.cfm:5" + FILE, "f.cfm:7" + FILE,
                "f.cfm:8" + FILE), validate("f.cfm",
                "<cfscript>\ndata = fileRead(url.f);\nok = fileRead(expandPath(\"a.txt\"));\n"
                + "other = fileRead(lcase(\"a\"));\np = \"a.txt\"; fileCopy(p, form.dest);\n"
                + "fileWrite(\"#getTempDirectory()#x.txt\", data);\n"
                + "a = fileRead(\"/data/#url.f#\");\nb = fileRead(expandPath(form.p));\n</cfscript>"));
        assertCounts("fileinjection", 8, 5);
    }
}
