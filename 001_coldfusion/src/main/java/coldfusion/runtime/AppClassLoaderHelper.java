package coldfusion.runtime;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the class loaders over an application's Java load paths: directories of classes, jar
 * files, and the jar files inside a directory.
 */
public class AppClassLoaderHelper {
    private final Object lock = new Object();
    private final List<String> loadPaths;
    /**
     * Keyed by the exact path list, order included: the same paths in another order build a second
     * loader.
     */
    private final Map<List<String>, ClassLoader> loaders = new ConcurrentHashMap<>();
    /**
     * Read and written only while holding lock.
     */
    private boolean refreshing;

    public AppClassLoaderHelper() {
        this(new ArrayList<>());
    }

    public AppClassLoaderHelper(List<String> loadPaths) {
        this.loadPaths = loadPaths;
    }

    public Object getLockObject() {
        return lock;
    }

    /** True while a loader is being built. */
    public boolean isRefreshing() {
        synchronized (lock) {
            return refreshing;
        }
    }

    /** The loader over the load paths and customPaths (which may be null), or null when both are empty. */
    public ClassLoader getClassLoader(List<String> customPaths) {
        // The load paths come first, so their classes are found before those of customPaths.
        List<String> paths = new ArrayList<>(loadPaths);
        if (customPaths != null) paths.addAll(customPaths);
        if (paths.isEmpty()) return null;
        ClassLoader loader = loaders.get(paths);
        if (loader != null) return loader;
        synchronized (lock) {
            refreshing = true;
        }
        try {
            List<URL> urls = new ArrayList<>();
            for (String path : paths) {
                File file = new File(path);
                // The path itself is on the loader's path, so a directory of classes or a jar file
                // both work.
                urls.add(file.toURI().toURL());
                // listFiles gives null for a path that is not a directory, such as a jar; only
                // jars directly inside a directory are added, not those in subdirectories.
                File[] jars = file.listFiles((dir, name) -> name.endsWith(".jar"));
                if (jars != null) for (File jar : jars) urls.add(jar.toURI().toURL());
            }
            // The thread's context loader is the parent, so it is asked before these paths.
            loader = new URLClassLoader(urls.toArray(new URL[0]), Thread.currentThread().getContextClassLoader());
            loaders.put(paths, loader);
            return loader;
        } catch (MalformedURLException e) {
            // A path that cannot form a URL ends the build, and nothing is cached for it.
            throw new IllegalArgumentException(e);
        } finally {
            synchronized (lock) {
                refreshing = false;
                // Wakes threads waiting on the lock object for the build to end.
                lock.notifyAll();
            }
        }
    }
}
