package coldfusion.runtime;

import jakarta.servlet.ServletResponse;
import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.tagext.BodyContent;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A page's output, held in a buffer until it is flushed to the response, so that an error page
 * can read or discard what the page wrote. A tag body's output is one too, enclosed by the writer
 * it was pushed on.
 */
public class NeoJspWriter extends BodyContent implements CFOutput {
    private final StringBuilder buffer = new StringBuilder();
    private final ServletResponse response;
    private boolean enabled = true;
    /**
     * Output states saved by each entered block, innermost on top.
     */
    private final Deque<Boolean> entered = new ArrayDeque<>();

    /** The response's writer is asked for only when output is flushed. */
    public NeoJspWriter(ServletResponse response) {
        this(response, null);
    }

    /** The output of a tag body, written later into enclosing. */
    public NeoJspWriter(ServletResponse response, JspWriter enclosing) {
        // enclosing is null for a page's own output.
        super(enclosing);
        this.response = response;
    }

    public Reader getReader() {
        return new StringReader(getString());
    }

    /**
     * Copies the body into writer and keeps it buffered.
     */
    public void writeOut(Writer writer) throws IOException {
        writer.write(getString());
    }

    /**
     * Output is kept only while on. true enters an output block, which turns it on (error handling
     * too); false leaves the innermost block, restoring the state from before it was entered.
     */
    public void cfoutput(boolean on) {
        if (on) {
            entered.push(enabled);
            enabled = true;
        } else {
            // A false with no entered block turns output off instead of failing.
            enabled = !entered.isEmpty() && entered.pop();
        }
    }

    /** The output buffered so far. */
    public String getString() {
        return buffer.toString();
    }

    public void write(char[] cbuf, int off, int len) {
        // While off, text is dropped, not held back for later.
        if (enabled) buffer.append(cbuf, off, len);
    }

    public void write(String s) {
        if (enabled) buffer.append(s);
    }

    public void newLine() {
        // Uses the host's separator, so line endings differ between Windows and Unix hosts.
        write(System.lineSeparator());
    }

    public void print(boolean b) {
        write(String.valueOf(b));
    }

    public void print(char c) {
        write(String.valueOf(c));
    }

    public void print(int i) {
        write(String.valueOf(i));
    }

    public void print(long l) {
        write(String.valueOf(l));
    }

    public void print(float f) {
        write(String.valueOf(f));
    }

    public void print(double d) {
        write(String.valueOf(d));
    }

    public void print(char[] s) {
        write(String.valueOf(s));
    }

    public void print(String s) {
        // A null string prints as the text null.
        write(String.valueOf(s));
    }

    public void print(Object o) {
        write(String.valueOf(o));
    }

    public void println() {
        newLine();
    }

    public void println(boolean x) {
        print(x);
        newLine();
    }

    public void println(char x) {
        print(x);
        newLine();
    }

    public void println(int x) {
        print(x);
        newLine();
    }

    public void println(long x) {
        print(x);
        newLine();
    }

    public void println(float x) {
        print(x);
        newLine();
    }

    public void println(double x) {
        print(x);
        newLine();
    }

    public void println(char[] x) {
        print(x);
        newLine();
    }

    public void println(String x) {
        print(x);
        newLine();
    }

    public void println(Object x) {
        print(x);
        newLine();
    }

    /** Discards the buffered output. */
    public void clear() {
        // Output already flushed to the response stays sent.
        buffer.setLength(0);
    }

    public void clearBuffer() {
        clear();
    }

    public void clearAll() {
        clear();
    }

    /** Resets the response's status and headers, unless they were sent already. */
    public void clearHeaderBuffers() {
        // reset throws IllegalStateException on a committed response, so it is skipped then.
        if (!response.isCommitted()) response.reset();
    }

    /** Writes the buffered output to the response and empties the buffer; with none, the response is left as it is. */
    public void flush() throws IOException {
        // An empty buffer never fetches the writer, which would make a later getOutputStream on
        // the response fail.
        if (buffer.length() == 0) return;
        Writer out = response.getWriter();
        out.write(buffer.toString());
        out.flush();
        // Cleared only after the write succeeds; if writing throws, the buffered text is kept.
        clear();
    }

    public void close() throws IOException {
        flush();
    }

    public int getRemaining() {
        // The buffer has no fixed size; this is the room left below the int length limit.
        return Integer.MAX_VALUE - buffer.length();
    }
}
