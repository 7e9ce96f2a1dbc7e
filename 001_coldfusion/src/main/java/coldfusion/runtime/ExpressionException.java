package coldfusion.runtime;

/** An error in evaluating an expression or a function call of a page. */
public class ExpressionException extends NeoException {
    /**
     * Without a message, getMessage reads the bundle text under this class name.
     */
    public ExpressionException() {
    }

    public ExpressionException(String message) {
        super(message);
    }
}
