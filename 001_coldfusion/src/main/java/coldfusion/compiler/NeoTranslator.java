/*
 * Reads the file's bytes, picks a charset, then scans the decoded text once, keeping a stack of
 * open nodes whose top takes each new text run or tag. nextMarkup finds the next comment or
 * page-language tag, and text records the run before it. startTag reads a start tag and pushes it
 * unless it closes itself, and an end tag pops the stack down to its match. Line numbers come from
 * counting newlines before each position.
 */
package coldfusion.compiler;

import coldfusion.util.BOMReader;

import jakarta.servlet.ServletContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the page compiler's parser: reads a template into a tree of its tags (with their
 * attributes and line numbers) and the text between them. Comments are left out and the body of
 * cfscript is kept as text. Markup that does not close (a tag, a quoted value, a tag that needs an
 * end tag) or an end tag with no start raises ParseException. It keeps no state between calls, so
 * one translator serves many threads.
 */
public class NeoTranslator {
    /** Tags that always have a body and an end tag. */
    private static final Set<String> BODY_TAGS = Set.of("cfoutput", "cfquery", "cfscript", "cfcomponent", "cffunction",
            "cfif", "cfloop", "cfsavecontent", "cfmail", "cftry", "cfcatch", "cfswitch", "cfcase", "cfdefaultcase",
            "cftransaction", "cflock", "cfthread", "cfdocument", "cfdocumentitem", "cfdocumentsection");
    /**
     * Group 1 is the name and group 2 the optional value: double-quoted, single-quoted, or a bare
     * run up to whitespace, a quote or '>'. For example, ` name="a b" required` gives name "a b"
     * and required with no value.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("\\s*([\\w.:-]+)\\s*(?:=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]+))?");

    private final ServletContext application;

    public NeoTranslator(ServletContext application) throws IOException {
        this.application = application;
    }

    public ASTstart translateToASTNode(String absPath) throws IOException {
        byte[] bytes = Files.readAllBytes(Path.of(absPath));
        // When no encoding comes back from the byte-order-mark check, the platform's default
        // charset decodes the file.
        String encoding = new BOMReader(new ByteArrayInputStream(bytes)).getEncoding();
        return translateToASTNode(absPath, bytes, encoding == null ? Charset.defaultCharset().name() : encoding);
    }

    public ASTstart translateToASTNode(String absPath, String encoding) throws IOException {
        return translateToASTNode(absPath, Files.readAllBytes(Path.of(absPath)), encoding);
    }

    private ASTstart translateToASTNode(String path, byte[] bytes, String encoding) throws IOException {
        String source = new String(bytes, encoding);
        // A decoded byte-order mark is dropped so it does not become leading text.
        if (source.startsWith("\uFEFF")) source = source.substring(1);
        // A NUL raises TokenMgrError, an Error rather than a ParseException, before any parsing.
        if (source.indexOf('\0') >= 0) throw new TokenMgrError("Lexical error in " + path + ": a NUL character");
        // Searching the lower-cased copy lets <CFIF> and <cfif> match alike.
        String lower = source.toLowerCase();
        ASTstart root = new ASTstart(path);
        Deque<SimpleNode> open = new ArrayDeque<>();
        // The root stays at the bottom of the stack: an end tag is only handled when a matching
        // tag sits above it.
        open.push(root);
        int pos = 0;
        while (pos < source.length()) {
            int next = nextMarkup(lower, pos, open.peek());
            if (next < 0) next = source.length();
            if (next > pos) text(open.peek(), path, source, pos, next);
            if (next == source.length()) break;
            // The first ---> ends a comment, and a comment makes no node.
            if (source.startsWith("<!---", next)) {
                int end = source.indexOf("--->", next);
                if (end < 0) throw new ParseException("The comment is not closed.", line(source, next));
                pos = end + 4;
            } else if (source.startsWith("</", next)) {
                int end = source.indexOf('>', next);
                if (end < 0) throw new ParseException("The end tag is not closed.", line(source, next));
                String name = source.substring(next + 2, end).trim().toLowerCase();
                // The match is checked before anything is popped, so an unmatched end tag leaves
                // the stack as it was.
                if (open.stream().noneMatch(n -> n instanceof ASTcftag && ((ASTcftag) n).getName().equals(name))) {
                    throw new ParseException("</" + name + "> has no start tag.", line(source, next));
                }
                // Tags without end tags are closed on the way down. With `<cfif x><cfset
                // y=1></cfif>`, cfset is popped first, then cfif matches. Each popped node's end
                // line becomes the line of the end tag's '>'.
                while (true) {
                    SimpleNode closed = open.pop();
                    closed.setEndLine(line(source, end));
                    if (((ASTcftag) closed).getName().equals(name)) break;
                    if (BODY_TAGS.contains(((ASTcftag) closed).getName())) {
                        throw new ParseException("<" + ((ASTcftag) closed).getName() + "> is not closed.", closed.getBeginLine());
                    }
                }
                pos = end + 1;
            } else {
                pos = startTag(source, next, path, open);
            }
        }
        // The deque iterates from the top, so the innermost unclosed body tag is reported; an open
        // tag such as cfset is accepted.
        for (SimpleNode left : open) {
            if (left instanceof ASTcftag && BODY_TAGS.contains(((ASTcftag) left).getName())) {
                throw new ParseException("<" + ((ASTcftag) left).getName() + "> is not closed.", left.getBeginLine());
            }
        }
        return root;
    }

    /** Where the next comment or page-language tag starts; inside cfscript only its end tag counts. */
    private static int nextMarkup(String lower, int from, SimpleNode current) {
        // Inside cfscript, a '<' is script text; if </cfscript never appears, the rest becomes
        // text and the final check reports cfscript.
        if (current instanceof ASTcftag && ((ASTcftag) current).getName().equals("cfscript")) {
            return lower.indexOf("</cfscript", from);
        }
        for (int i = lower.indexOf('<', from); i >= 0; i = lower.indexOf('<', i + 1)) {
            // HTML tags and <!-- comments stay in the text.
            if (lower.startsWith("<cf", i) || lower.startsWith("</cf", i) || lower.startsWith("<!---", i)) return i;
        }
        return -1;
    }

    private static void text(SimpleNode parent, String path, String source, int from, int to) {
        new ASTtext(parent, path, line(source, from), line(source, to - 1), source.substring(from, to));
    }

    /** Reads a start tag and its attributes; returns the position after it. */
    private static int startTag(String source, int start, String path, Deque<SimpleNode> open) {
        int i = start + 1;
        while (i < source.length() && !Character.isWhitespace(source.charAt(i)) && source.charAt(i) != '>' && source.charAt(i) != '/') i++;
        ASTcftag tag = new ASTcftag(open.peek(), path, line(source, start), source.substring(start + 1, i));
        char quote = 0;
        int end = i;
        // A '>' inside quotes does not end the tag.
        for (; end < source.length(); end++) {
            char c = source.charAt(end);
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                break;
            }
        }
        if (end == source.length()) {
            throw new ParseException(quote != 0 ? "A quoted value of <" + tag.getName() + "> is not closed."
                    : "<" + tag.getName() + " is not closed.", line(source, start));
        }
        String inside = source.substring(i, end);
        // The tag closes itself when its last non-space character before '>' is '/'; everything
        // from that '/' on is cut.
        boolean selfClosing = inside.trim().endsWith("/");
        if (selfClosing) inside = inside.substring(0, inside.lastIndexOf('/'));
        Matcher m = ATTRIBUTE.matcher(inside);
        while (m.find()) {
            if (m.group(1) == null || m.group(1).isEmpty()) continue;
            String value = m.group(2) == null ? "" : m.group(2);
            // The quotes are stripped; a name with no value is stored as "", and a repeated name
            // keeps its later value.
            if (value.startsWith("\"") || value.startsWith("'")) value = value.substring(1, value.length() - 1);
            tag.getAttributes().put(m.group(1), value);
        }
        tag.setEndLine(line(source, end));
        // A self-closing tag is never pushed, so it gets no children.
        if (!selfClosing) open.push(tag);
        return end + 1;
    }

    private static int line(String source, int pos) {
        int line = 1;
        for (int i = 0; i < pos && i < source.length(); i++) if (source.charAt(i) == '\n') line++;
        return line;
    }
}
