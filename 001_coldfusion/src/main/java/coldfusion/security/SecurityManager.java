package coldfusion.security;

import java.security.Permission;

/** The permissions the runtime checks for pages. */
public final class SecurityManager {
    public static final Permission CREATE_JAVA_OBJECT = new RuntimePermission("coldfusion.createJavaObject");

    private SecurityManager() {
    }
}
