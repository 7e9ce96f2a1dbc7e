package coldfusion.compiler;

import coldfusion.runtime.NeoException;

/**
 * Markup that cannot be parsed, with the line where the parser stopped. Part of the stand-in for
 * the page compiler's parser.
 */
public class ParseException extends NeoException {
    /**
     * Counted from 1.
     */
    private final int line;

    public ParseException(String message, int line) {
        super(message);
        this.line = line;
    }

    public int getLine() {
        return line;
    }
}
