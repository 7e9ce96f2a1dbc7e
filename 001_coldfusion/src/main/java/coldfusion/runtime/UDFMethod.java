package coldfusion.runtime;

/**
 * A function written in the page language. The page compiler turns each function into a subclass
 * that gives its name and its body.
 */
public abstract class UDFMethod {
    public abstract String getName();

    /** The function's body, run for page with positional arguments. */
    public abstract Object runFunction(CFPage page, Object[] args) throws Throwable;
}
