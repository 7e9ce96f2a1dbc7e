package coldfusion.runtime;

import java.util.List;

/** The variables an application keeps between requests, with the loader of its Java load paths. */
public class ApplicationScope extends Scope {
    private final String name;
    private final AppClassLoaderHelper appClassLoaderHelper;

    public ApplicationScope(String name, List<String> javaLoadPaths) {
        this.name = name;
        // javaLoadPaths must not be null; an empty list gives no helper, and the getter returns
        // null.
        this.appClassLoaderHelper = javaLoadPaths.isEmpty() ? null : new AppClassLoaderHelper(javaLoadPaths);
    }

    public String getName() {
        return name;
    }

    public AppClassLoaderHelper getAppClassLoaderHelper() {
        return appClassLoaderHelper;
    }
}
