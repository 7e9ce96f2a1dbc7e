package coldfusion.util;

import coldfusion.runtime.UDFMethod;

import jakarta.servlet.http.HttpServletRequest;

public final class Utils {
    private Utils() {
    }

    /** The name a callback is invoked under: a function's own name, else its type's. */
    public static String getCallbackName(Object callback, boolean isUDF) {
        return isUDF ? ((UDFMethod) callback).getName() : callback.getClass().getSimpleName();
    }

    /** The path of the requested page under the web root. */
    public static String getServletPath(HttpServletRequest request) {
        return request.getServletPath();
    }

    /** The text without carriage returns and line feeds, so it cannot start a new header line. */
    public static String stripCRLF(String s) {
        return s == null ? null : s.replace("\r", "").replace("\n", "");
    }
}
