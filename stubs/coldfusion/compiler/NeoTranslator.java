/* Stand-in for the CFML server's compiler (the host of the analyzer, which can't be had here). */
package coldfusion.compiler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

/**
 * Parses a small subset of CFML into the syntax tree the analyzer reads: tags, comments, page text,
 * #expr# inside cfoutput, cfset/cfif/cfelseif, cfscript and script pages that start with component.
 */
public class NeoTranslator {

    /** Binary operators, lowest precedence first. */
    private static final String[][] OPERATORS = {{"or", "||"}, {"and", "&&"},
            {"eq", "neq", "is", "gt", "gte", "lt", "lte", "contains", "==", "!="}, {"&"}, {"+", "-"}, {"*", "/"}};

    private String src;
    private int pos;
    /** The offsets of the page's line breaks. */
    private int[] breaks;

    public NeoTranslator(Object application) {
    }

    /**
     * Reads and parses the page at path and returns its ASTstart. A syntax error is an IOException
     * naming the file and line.
     */
    public Node translateToASTNode(String path) throws IOException {
        File file = new File(path);
        src = Files.readString(file.toPath());
        breaks = IntStream.range(0, src.length()).filter(i -> src.charAt(i) == '\n').toArray();
        pos = 0;
        ASTstart root = new ASTstart();
        root.pageFile = file;
        try {
            ws();
            int start = pos;
            if (eatWord("component")) {
                pos = start;
                statements(root);
                ws();
                if (pos < src.length())
                    throw error("unexpected " + src.charAt(pos));
            } else {
                pos = 0;
                markup(root, null, false);
            }
        } catch (RuntimeException e) {
            throw new IOException(path + ", line " + line(pos) + ": " + e.getMessage(), e);
        }
        return root;
    }

    /** Tags and text up to the closing tag close, or to the end of the page when close is null. */
    private void markup(Node parent, String close, boolean output) {
        StringBuilder text = new StringBuilder();
        int textStart = pos;
        while (pos < src.length()) {
            if (text.length() == 0)
                textStart = pos;
            int start = pos;
            if (at("<!---")) {
                // CFML comments end here at the first `--->`, so a comment nested inside another
                // ends the outer one early; in CFML itself, `<!--- --->` comments can nest.
                int end = src.indexOf("--->", pos);
                if (end < 0)
                    throw error("unterminated comment");
                pos = end + 4;
            } else if (at("</cf")) {
                text(parent, text, textStart);
                pos += 2;
                String name = name();
                expect(">");
                if (name.equalsIgnoreCase(close))
                    return;
                pos = start;
                throw error("unexpected </" + name + ">");
            } else if (at("<cf") && pos + 3 < src.length() && Character.isLetter(src.charAt(pos + 3))) {
                text(parent, text, textStart);
                tag(parent, output);
            } else if (output && at("#") && !at("##")) {
                text(parent, text, textStart);
                pos++;
                parent.add(node(new ASTevalcfoutput(), "#", start)).add(expr(0));
                expect("#");
            } else {
                text.append(src.charAt(pos));
                pos += at("##") && output ? 2 : 1;
            }
        }
        text(parent, text, textStart);
        if (close != null)
            throw error("missing </" + close + ">");
    }

    private void text(Node parent, StringBuilder text, int start) {
        if (text.length() == 0)
            return;
        ASTpcdata pcdata = parent.add(node(new ASTpcdata(), text.toString(), start));
        pcdata.buffer = new StringBuffer(text);
        text.setLength(0);
    }

    /** A tag starting at pos, with its body when its closing tag follows later in the file. */
    private void tag(Node parent, boolean output) {
        int start = pos++;
        String name = name();
        String lower = name.toLowerCase();
        if (lower.equals("cfscript")) {
            expect(">");
            statements(parent.add(node(new ASTcfscript(), name, start)));
            expect("</cfscript");
            expect(">");
            return;
        }
        Node tag;
        if (lower.equals("cfset") || lower.equals("cfif") || lower.equals("cfelseif")) {
            tag = parent.add(node(new ASTcfscriptStatement(), name, start));
            if (lower.equals("cfset"))
                assignment(tag);
            else
                tag.put("PREDICATE", expr(0));
            ws();
            eat("/");
            expect(">");
        } else {
            ASTcftag cftag = parent.add(node(new ASTcftag(), name, start));
            cftag.tagName = name;
            tag = cftag;
            while (!next(">")) {
                if (eat("/>"))
                    return;
                int from = pos;
                while (pos < src.length() && !Character.isWhitespace(src.charAt(pos)) && !at("=") && !at(">"))
                    pos++;
                String attr = src.substring(from, pos);
                int end = pos;
                if (next("="))
                    ws();
                else
                    pos = end;
                cftag.put(attr, at("\"") || at("'") ? literal(src.charAt(pos)) : literal((char) 0));
            }
        }
        if (Pattern.compile("(?i)</" + name + "\\s*>").matcher(src).find(pos))
            markup(tag, name, output || lower.equals("cfoutput"));
    }

    /** Script statements up to a closing brace, a closing tag or the end of the page. */
    private void statements(Node parent) {
        for (ws(); pos < src.length() && !at("}") && !at("</"); ws())
            statement(parent);
    }

    private void statement(Node parent) {
        ws();
        int start = pos;
        if (eat("{")) {
            statements(parent);
            expect("}");
            return;
        }
        String word = name();
        String lower = word.toLowerCase();
        ASTcfscriptStatement statement = parent.add(node(new ASTcfscriptStatement(), word, start));
        if (lower.equals("if")) {
            expect("(");
            statement.put("PREDICATE", expr(0));
            expect(")");
            statement(statement);
            ws();
            if (eatWord("else"))
                statement(statement);
        } else if (lower.equals("function") || lower.equals("component")) {
            int brace = src.indexOf('{', pos);
            if (brace < 0)
                throw error("missing {");
            pos = brace;
            statement(statement);
        } else if (lower.equals("var") || lower.equals("return")) {
            ws();
            if (!at(";"))
                assignment(statement);
        } else {
            pos = start;
            assignment(statement);
        }
        next(";");
    }

    /** Either LVAL = RVAL or a lone expression. */
    private void assignment(Node statement) {
        Node value = expr(0);
        if (next("=")) {
            statement.put("LVAL", value);
            statement.put("RVAL", expr(0));
        } else
            statement.add(value);
    }

    /** Binary operators of OPERATORS[level] and above; "not" and "!" bind below comparisons. */
    private Node expr(int level) {
        if (level == OPERATORS.length)
            return unary();
        ws();
        int start = pos;
        if (level == 2 && (eatWord("not") || eat("!"))) {
            ASToperator not = node(new ASToperator(), src.substring(start, pos), start);
            not.add(expr(level));
            return not;
        }
        Node left = expr(level + 1);
        for (String op; (op = operator(level)) != null; ) {
            ASToperator binary = node(new ASToperator(), op, pos - op.length());
            binary.add(left);
            binary.add(expr(level + 1));
            left = binary;
        }
        return left;
    }

    /** Takes the longest operator at pos when it is of this level. */
    private String operator(int level) {
        // Only the operators in OPERATORS are recognised here. CFML's MOD, ^, \, XOR, EQV and IMP
        // are never taken as operators in this stub, unlike the language, so an expression using
        // them does not parse as the same tree.
        ws();
        String found = null;
        for (String[] ops : OPERATORS)
            for (String op : ops)
                if (at(op) && (found == null || op.length() > found.length())
                        && !(Character.isLetter(op.charAt(0)) && nameChar(pos + op.length())))
                    found = op;
        if (found == null || at("/>") || !Arrays.asList(OPERATORS[level]).contains(found))
            return null;
        pos += found.length();
        return found;
    }

    private Node unary() {
        ws();
        int start = pos;
        if (eat("-")) {
            ASToperator minus = node(new ASToperator(), "-", start);
            minus.add(unary());
            return minus;
        }
        if (eat("(")) {
            Node inner = expr(0);
            expect(")");
            return inner;
        }
        if (at("\"") || at("'"))
            return literal(src.charAt(pos));
        if (Character.isDigit(src.charAt(pos))) {
            while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || at(".")))
                pos++;
            return constant(src.substring(start, pos), start);
        }
        if (eat("{"))
            return struct(start);
        String name = name();
        if (name.isEmpty())
            throw error("unexpected " + src.charAt(pos));
        if (name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false"))
            return constant(name, start);
        int end = pos;
        if (next("(")) {
            ASTruntimeCall call = node(new ASTruntimeCall(), name, start);
            call.functionName = name;
            ASTfuncparams params = node(new ASTfuncparams(), "(", pos - 1);
            call.put("ARGUMENTS", params);
            if (!next(")")) {
                do
                    params.add(expr(0));
                while (next(","));
                expect(")");
            }
            return call;
        }
        pos = end;
        return node(name.contains(".") ? new ASTstructureReference() : new ASTsimpleVariableReference(), name, start);
    }

    /** {k: v, k = v}, pos being after the brace. */
    private ASTStructInitializer struct(int start) {
        ASTStructInitializer struct = node(new ASTStructInitializer(), "{", start);
        if (next("}"))
            return struct;
        do {
            ws();
            int keyStart = pos;
            String key = at("\"") || at("'") ? literal(src.charAt(pos)).tokens.get(0).toString() : name();
            if (!next(":"))
                expect("=");
            struct.initializers.put(new Token(key, line(keyStart)), struct.add(expr(0)));
        } while (next(","));
        expect("}");
        return struct;
    }

    private ASTliteral constant(String text, int start) {
        ASTliteral literal = node(new ASTliteral(), text, start);
        literal.tokens.add(text);
        return literal;
    }

    /**
     * A value in quotes (doubled quotes and ## stand for one), or unquoted up to whitespace or >
     * when quote is 0, with its #expr# parts.
     */
    private ASTliteral literal(char quote) {
        int start = pos;
        if (quote != 0)
            pos++;
        ASTliteral literal = new ASTliteral();
        StringBuilder text = new StringBuilder();
        while (true) {
            char c = src.charAt(pos);
            if (quote == 0 ? Character.isWhitespace(c) || c == '>' : c == quote && !at("" + c + c))
                break;
            if (c == '#' && !at("##")) {
                pos++;
                if (text.length() > 0)
                    literal.tokens.add(text.toString());
                text.setLength(0);
                literal.tokens.add(literal.add(expr(0)));
                expect("#");
            } else {
                text.append(c);
                pos += c == quote || c == '#' ? 2 : 1;
            }
        }
        if (quote != 0)
            pos++;
        if (text.length() > 0 || literal.tokens.isEmpty())
            literal.tokens.add(text.toString());
        return node(literal, src.substring(start, pos), start);
    }

    private <T extends Node> T node(T node, String image, int start) {
        node.startToken = new Token(image, line(start));
        return node;
    }

    private int line(int at) {
        int found = Arrays.binarySearch(breaks, at);
        return (found < 0 ? -found - 1 : found) + 1;
    }

    /** Whitespace and script comments. */
    private void ws() {
        while (pos < src.length()) {
            if (Character.isWhitespace(src.charAt(pos)))
                pos++;
            else if (at("//"))
                pos = src.indexOf('\n', pos) < 0 ? src.length() : src.indexOf('\n', pos);
            else if (at("/*")) {
                int end = src.indexOf("*/", pos);
                if (end < 0)
                    throw error("unterminated comment");
                pos = end + 2;
            } else
                return;
        }
    }

    /** A name such as x or url.f, or "" when none starts at pos. */
    private String name() {
        int start = pos;
        if (pos < src.length() && (Character.isLetter(src.charAt(pos)) || at("_")))
            while (nameChar(pos) || at("."))
                pos++;
        return src.substring(start, pos);
    }

    private boolean nameChar(int at) {
        return at < src.length() && (Character.isLetterOrDigit(src.charAt(at)) || src.charAt(at) == '_');
    }

    private boolean at(String s) {
        return src.regionMatches(true, pos, s, 0, s.length());
    }

    private boolean eat(String s) {
        if (!at(s))
            return false;
        pos += s.length();
        return true;
    }

    private boolean eatWord(String word) {
        return at(word) && !nameChar(pos + word.length()) && eat(word);
    }

    /** Skips whitespace, then takes s if it stands there. */
    private boolean next(String s) {
        ws();
        return eat(s);
    }

    private void expect(String s) {
        if (!next(s))
            throw error("expected " + s);
    }

    private RuntimeException error(String message) {
        return new IllegalStateException(message);
    }
}
