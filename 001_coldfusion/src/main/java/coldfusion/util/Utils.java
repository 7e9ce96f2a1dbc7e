package coldfusion.util;

import coldfusion.runtime.UDFMethod;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;

public final class Utils {
    private Utils() {
    }

    /** The name a callback is invoked under: a function's own name, else its type's. */
    public static String getCallbackName(Object callback, boolean isUDF) {
        // When isUDF is true the callback must be a UDFMethod, or the cast throws
        // ClassCastException.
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

    /** The extension of the last segment of a path, without the dot; "" when it has none. */
    public static String getExtension(String path) {
        // Both separators count: "a\\b/c.tar.gz" gives the name "c.tar.gz" and then "gz". With
        // neither separator, lastIndexOf gives -1 and the whole path is the name.
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Resolves "." and ".." segments and, where the platform does, symbolic links; throws
     * IOException when the path cannot be resolved.
     */
    public static File getCanonicalFile(File file) throws IOException {
        return file.getCanonicalFile();
    }
}
