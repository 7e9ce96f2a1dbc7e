package coldfusion.runtime;

import java.util.regex.Pattern;

public final class ListFunc {
    private ListFunc() {
    }

    /**
     * A regular expression that matches one delimiter: any one of the characters of delimiters, or
     * the whole text when it is a multi-character delimiter.
     */
    public static String escapeDelim(String delimiters, boolean multiCharacterDelimiter) {
        // The whole text is one delimiter, with no character of it read as regex syntax.
        if (multiCharacterDelimiter) return Pattern.quote(delimiters);
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < delimiters.length(); i++) {
            char c = delimiters.charAt(i);
            // Escaping each non-alphanumeric keeps ], \, ^ and - literal in the class; ",;" gives
            // [\,\;]. Letters and digits stay bare, because a backslash would turn them into
            // classes such as \d.
            if (!Character.isLetterOrDigit(c)) sb.append('\\');
            sb.append(c);
        }
        return sb.append(']').toString();
    }

    public static class InvalidReturnTypeForListFilterException extends ExpressionException {
    }
}
