package coldfusion.runtime;

import coldfusion.util.RB;
import coldfusion.util.RuntimeWrapper;

import java.lang.reflect.InvocationTargetException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The base of the runtime's exceptions. Without an explicit message, the text is read from the
 * messages bundle of the exception's package under its class name (or the nearest superclass that
 * has one), and each {name} in it is replaced by the value of the public field or getter of that name.
 */
public class NeoException extends RuntimeException {
    /**
     * Matches {name} where name is an identifier of ASCII letters, digits and underscores, e.g.
     * {functionName}.
     */
    private static final Pattern FIELD = Pattern.compile("\\{([A-Za-z_]\\w*)\\}");

    private String detail = "";

    public NeoException() {
    }

    public NeoException(String message) {
        super(message);
    }

    public NeoException(String message, String detail) {
        super(message);
        // A null detail is stored as empty, so getDetail never returns null.
        this.detail = detail == null ? "" : detail;
    }

    /** The exception a wrapper carries, unwrapped to the first that is not a wrapper. */
    public static Throwable unwrap(Throwable t) {
        // A wrapper with no cause is returned itself, not null.
        while ((t instanceof RuntimeWrapper || t instanceof InvocationTargetException) && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    /** More about the error than its message says; empty when nothing more is known. */
    public String getDetail() {
        return detail;
    }

    public String getMessage() {
        String message = super.getMessage();
        if (message != null) return message;
        Class c = getClass();
        String text = RB.getString(c, c.getName());
        // Text equal to the class name counts as missing. The search climbs superclasses and stops
        // at NeoException.
        while (text.equals(c.getName()) && c != NeoException.class) {
            c = c.getSuperclass();
            text = RB.getString(c, c.getName());
        }
        Matcher m = FIELD.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Object value;
            String name = m.group(1);
            try {
                // The runtime class is searched, so a subclass's public fields fill its
                // placeholders; the getter is the fallback.
                value = getClass().getField(name).get(this);
            } catch (ReflectiveOperationException e) {
                try {
                    value = getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).invoke(this);
                } catch (ReflectiveOperationException e2) {
                    // An unresolved placeholder stays in the text as written, e.g. {foo}.
                    value = m.group();
                }
            }
            // quoteReplacement keeps a $ or \ in a value from being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(value)));
        }
        return m.appendTail(sb).toString();
    }
}
