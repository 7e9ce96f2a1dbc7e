package coldfusion.runtime;

import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceBase;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The runtime's settings, read from neo-runtime.xml in the lib directory (error pages, trusted
 * cache), and its caches of templates and component classes.
 */
public class RuntimeServiceImpl extends ServiceBase implements RuntimeService {
    /**
     * volatile so a change made on one thread is seen by request threads without locking.
     */
    private volatile boolean javaRegexEngineEnabled;
    private volatile boolean serviceFactoryDisabled;
    /**
     * A relative default resolves against the working directory; the coldfusion.libPath property
     * overrides it.
     */
    private volatile String libDir = System.getProperty("coldfusion.libPath", "001_coldfusion/src/main/webapp/WEB-INF/cfusion/lib");
    private final Map<String, Object[]> templates = new ConcurrentHashMap<>();
    private final Map<String, Class<?>> components = new ConcurrentHashMap<>();

    public RuntimeServiceImpl() {
        super("neo-runtime.xml");
    }

    /** The charset of page output and documents, unless a page names another. */
    public static String getDefaultCharset() {
        return System.getProperty("coldfusion.defaultCharset", "UTF-8");
    }

    /** True when path lies in a WEB-INF directory. */
    public static boolean isWebInfPath(String path) {
        // The trailing / lets a path that ends in WEB-INF match, and case is ignored:
        // C:\app\web-inf gives true.
        return (path.replace('\\', '/') + "/").toUpperCase().contains("/WEB-INF/");
    }

    public boolean isJavaRegexEngineEnabled() {
        return javaRegexEngineEnabled;
    }

    public void setJavaRegexEngineEnabled(boolean enabled) {
        javaRegexEngineEnabled = enabled;
    }

    public boolean isServiceFactoryDisabled() {
        return serviceFactoryDisabled;
    }

    public void setServiceFactoryDisabled(boolean disabled) {
        serviceFactoryDisabled = disabled;
    }

    public Map getErrors() {
        return settings;
    }

    public String getLibDir() {
        return libDir;
    }

    /** The system property coldfusion.rootDir, else the directory above the lib directory. */
    public String getRootDir() {
        // getParent is null when the lib directory is a root directory.
        return System.getProperty("coldfusion.rootDir", new File(libDir).getAbsoluteFile().getParent());
    }

    public void setLibDir(String libDir) {
        this.libDir = libDir;
    }

    /**
     * The text of a template file, from the cache while the file is unchanged; with the trusted
     * cache on (setting trustedCache), the file is not checked again once cached.
     */
    public String getTemplateText(File file, java.util.function.Function<File, String> read) {
        Object[] cached = templates.get(file.getPath());
        // Read on every call, so switching trustedCache takes effect without clearing the cache.
        // Anything but "true", in any case, leaves it off.
        boolean trusted = Boolean.parseBoolean(settings.getProperty("trustedCache"));
        // Times compare for equality, so any change, even to an older time, rereads the file.
        if (cached != null && (trusted || (Long) cached[0] == file.lastModified())) return (String) cached[1];
        // The time is taken before reading: if the file changes mid-read, the stored time is older
        // and the next call rereads.
        long modified = file.lastModified();
        String text = read.apply(file);
        // Two threads that miss at once both read the file; the later put wins.
        templates.put(file.getPath(), new Object[] { modified, text });
        return text;
    }

    /** The component classes found so far, by component name. */
    public Map<String, Class<?>> getComponentCache() {
        return components;
    }

    public void clearComponentCache(boolean notifyCentralConfig) {
        components.clear();
    }

    public void clearTemplateFolderFromCache(String folder, boolean notifyCentralConfig) {
        // The separator keeps folder /a/b from also clearing /a/bc.
        String prefix = new File(folder).getPath() + File.separator;
        templates.keySet().removeIf(path -> path.startsWith(prefix));
    }

    public void clearTrustedCache(boolean notifyCentralConfig) {
        // Drops every cached text, so each template is read again on its next use.
        templates.clear();
    }
}
