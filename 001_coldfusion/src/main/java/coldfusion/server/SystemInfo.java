package coldfusion.server;

import jakarta.servlet.ServletContext;

import java.io.File;

public final class SystemInfo {
    private SystemInfo() {
    }

    /** The name and version of the servlet container. */
    public static String getServerInfo(ServletContext context) {
        return context.getServerInfo();
    }

    public static boolean isWindows() {
        // Windows is taken to be the platform whose file separator is a backslash.
        return File.separatorChar == '\\';
    }
}
