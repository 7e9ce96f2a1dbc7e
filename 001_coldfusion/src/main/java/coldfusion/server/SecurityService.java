package coldfusion.server;

import java.security.Permission;

/** Checks what pages may do against the Java security manager, when one is installed. */
public class SecurityService {
    private volatile boolean secureProfile;

    /** True when the server runs with the secure profile's stricter defaults. */
    public boolean isSecureProfile() {
        return secureProfile;
    }

    /** Throws SecurityException when the installed security manager denies permission. */
    public void checkPermission(Permission permission) {
        java.lang.SecurityManager manager = System.getSecurityManager();
        if (manager != null) manager.checkPermission(permission);
    }
}
