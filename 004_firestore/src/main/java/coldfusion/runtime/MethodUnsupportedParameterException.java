package coldfusion.runtime;

/** An argument of a method is of a kind the method does not take. */
public class MethodUnsupportedParameterException extends ApplicationException {
    public MethodUnsupportedParameterException(String parameter, String method, String detail) {
        // E.g. ("data", "set", "a struct") gives "The data argument of set must be a struct."
        super("The " + parameter + " argument of " + method + " must be " + detail + ".", "");
    }
}
