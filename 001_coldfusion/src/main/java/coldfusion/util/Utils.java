package coldfusion.util;

import coldfusion.runtime.UDFMethod;

public final class Utils {
    private Utils() {
    }

    /** The name a callback is invoked under: a function's own name, else its type's. */
    public static String getCallbackName(Object callback, boolean isUDF) {
        return isUDF ? ((UDFMethod) callback).getName() : callback.getClass().getSimpleName();
    }
}
