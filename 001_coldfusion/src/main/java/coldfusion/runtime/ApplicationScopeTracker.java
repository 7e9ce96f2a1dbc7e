package coldfusion.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The running applications' scopes, by application name. */
public final class ApplicationScopeTracker {
    private static final Map<String, ApplicationScope> scopes = new ConcurrentHashMap<>();

    private ApplicationScopeTracker() {
    }

    /** The scope of the named application, or null when it is not running. */
    public static ApplicationScope getApplicationScope(String name) {
        // A null name gives null, where ConcurrentHashMap would throw on a null key.
        return name == null ? null : scopes.get(name);
    }

    public static void addApplicationScope(ApplicationScope scope) {
        // A scope with the name of one already added replaces it; a null name throws.
        scopes.put(scope.getName(), scope);
    }
}
