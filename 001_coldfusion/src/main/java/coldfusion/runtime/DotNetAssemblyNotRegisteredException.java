/*
 * An object error that keeps the failure that caused it; its message comes from the messages
 * bundle.
 */
package coldfusion.runtime;

public class DotNetAssemblyNotRegisteredException extends ObjectException {
    public DotNetAssemblyNotRegisteredException(Exception cause) {
        initCause(cause);
    }
}
