package coldfusion.server;

import java.io.File;

public final class SystemInfo {
    private SystemInfo() {
    }

    public static boolean isWindows() {
        return File.separatorChar == '\\';
    }
}
