package coldfusion.server;

import java.security.Permission;

/** Checks what pages may do against the Java security manager, when one is installed. */
public class SecurityService {
    /** Throws SecurityException when the installed security manager denies permission. */
    public void checkPermission(Permission permission) {
        java.lang.SecurityManager manager = System.getSecurityManager();
        if (manager != null) manager.checkPermission(permission);
    }
}
