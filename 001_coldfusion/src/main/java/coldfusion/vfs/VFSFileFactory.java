/*
 * Turns a page-given path into a java.io File and opens a FileInputStream on it; the path is used
 * exactly as given.
 */
package coldfusion.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Files that pages name by path. */
public final class VFSFileFactory {
    private VFSFileFactory() {
    }

    public static File getFileObject(String path) {
        return new File(path);
    }

    public static InputStream getInputStream(File file) throws IOException {
        return new FileInputStream(file);
    }
}
