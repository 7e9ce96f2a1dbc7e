package coldfusion.util;

import java.io.IOException;
import java.io.InputStream;

/** Reads the byte order mark at the start of a stream. */
public class BOMReader {
    private final String encoding;

    public BOMReader(InputStream in) throws IOException {
        // Reads up to three bytes whether or not they form a mark; they are not pushed back onto
        // the stream.
        byte[] head = in.readNBytes(3);
        // Masks with 0xFF because Java bytes are signed: 0xEF would otherwise read as -17.
        if (head.length >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
            encoding = "UTF-8";
        } else if (head.length >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
            encoding = "UTF-16BE";
        } else if (head.length >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
            encoding = "UTF-16LE";
        } else {
            encoding = null;
        }
    }

    /** The encoding the mark names, or null when there is none. */
    public String getEncoding() {
        return encoding;
    }
}
