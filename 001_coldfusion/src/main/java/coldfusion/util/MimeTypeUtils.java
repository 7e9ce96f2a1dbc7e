package coldfusion.util;

import java.net.URLConnection;

public final class MimeTypeUtils {
    private MimeTypeUtils() {
    }

    /** The MIME type the file name's extension gives, or application/octet-stream. */
    public static String guessMimeType(String fileName) {
        // The JDK's file name map decides the type; an unknown or missing extension falls back to
        // application/octet-stream.
        String type = URLConnection.getFileNameMap().getContentTypeFor(fileName);
        return type == null ? "application/octet-stream" : type;
    }
}
