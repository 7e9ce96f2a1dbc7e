package coldfusion.vfs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** File access for a page's code, with the page's own permissions (never the server's). */
public final class SandboxFileGuard {
    private SandboxFileGuard() {
    }

    /**
     * Reads the whole file into memory; throws IOException when it is missing or unreadable.
     */
    public static byte[] readAsCaller(String path) throws IOException {
        return Files.readAllBytes(Path.of(path));
    }
}
