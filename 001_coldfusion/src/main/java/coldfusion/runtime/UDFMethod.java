package coldfusion.runtime;

/**
 * A function written in the page language. The page compiler turns each function into a subclass
 * that gives its name, its parameters and its body.
 */
public abstract class UDFMethod {
    /**
     * One shared zero-length array serves every function without parameters.
     */
    private static final String[] NO_PARAMETERS = new String[0];

    public abstract String getName();

    /** The names of the declared parameters, in order; named arguments are matched to them. */
    public String[] getParameterNames() {
        // Subclasses override this to declare parameters; the default declares none.
        return NO_PARAMETERS;
    }

    /** The function's body, run for page with its arguments in parameter order. */
    public abstract Object runFunction(CFPage page, Object[] args) throws Throwable;
}
