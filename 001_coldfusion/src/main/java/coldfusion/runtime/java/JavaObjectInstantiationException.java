/*
 * Wraps a failure while creating a Java object for a page, keeping the cause both chained and as
 * text.
 */
package coldfusion.runtime.java;

import coldfusion.runtime.ObjectException;

public class JavaObjectInstantiationException extends ObjectException {
    public boolean implicit;
    public String rootCause;

    public JavaObjectInstantiationException(Throwable cause) {
        this(false, cause);
    }

    public JavaObjectInstantiationException(boolean implicit, Throwable cause) {
        this.implicit = implicit;
        // String.valueOf turns a null cause into the text "null" instead of failing.
        this.rootCause = String.valueOf(cause);
        initCause(cause);
    }
}
