package coldfusion.runtime;

/** Where in the page's templates an exception was raised. */
public class ExceptionInformation {
    private int line = -1;

    public ExceptionInformation(Throwable t) {
        // Frames run innermost first, so the first .cfm, .cfc or .cfml frame wins and Java frames
        // are skipped.
        for (StackTraceElement e : t.getStackTrace()) {
            String file = e.getFileName();
            if (file != null && (file.endsWith(".cfm") || file.endsWith(".cfc") || file.endsWith(".cfml"))) {
                line = e.getLineNumber();
                break;
            }
        }
    }

    /** The line of the innermost template on the stack, or -1 when no template is on it. */
    public int getLine() {
        return line;
    }
}
