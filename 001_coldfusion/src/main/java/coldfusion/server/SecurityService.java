package coldfusion.server;

import java.security.Permission;

/** Checks what pages may do against the Java security manager, when one is installed. */
public class SecurityService extends ServiceBase {
    public SecurityService() {
        super("neo-security.xml");
    }


    /** True when the server runs with the secure profile's stricter defaults (setting secureProfile of neo-security.xml). */
    public boolean isSecureProfile() {
        // A missing setting reads as false.
        return Boolean.parseBoolean(settings.getProperty("secureProfile"));
    }

    /** Throws SecurityException when the installed security manager denies permission. */
    public void checkPermission(Permission permission) {
        java.lang.SecurityManager manager = System.getSecurityManager();
        // With no security manager installed, every permission passes and nothing is thrown.
        if (manager != null) manager.checkPermission(permission);
    }
}
