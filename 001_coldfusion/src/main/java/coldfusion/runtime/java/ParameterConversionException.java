/*
 * Reports that a call's arguments could not be converted for the named method, keeping the
 * conversion error's message and the error itself as the cause.
 */
package coldfusion.runtime.java;

import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.ObjectException;

public class ParameterConversionException extends ObjectException {
    public String method;
    public String rootCause;

    public ParameterConversionException(String method, ExpressionException cause) {
        this.method = method;
        this.rootCause = cause.getMessage();
        initCause(cause);
    }
}
