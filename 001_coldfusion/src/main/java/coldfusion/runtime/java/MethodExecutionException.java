/*
 * Wraps an exception thrown by a called Java method, keeping the method's name, the cause as text
 * and the cause chained.
 */
package coldfusion.runtime.java;

import coldfusion.runtime.ObjectException;

public class MethodExecutionException extends ObjectException {
    public String method;
    public String rootCause;

    public MethodExecutionException(String method, Exception cause) {
        this.method = method;
        this.rootCause = String.valueOf(cause);
        initCause(cause);
    }
}
