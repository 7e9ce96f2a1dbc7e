/*
 * Reports a Java class that could not be loaded, with the requested name and the loader's
 * exception as the cause.
 */
package coldfusion.runtime.java;

import coldfusion.runtime.ObjectException;

public class JavaObjectClassNotFoundException extends ObjectException {
    public String className;

    public JavaObjectClassNotFoundException(String className, ClassNotFoundException cause) {
        this.className = className;
        initCause(cause);
    }
}
