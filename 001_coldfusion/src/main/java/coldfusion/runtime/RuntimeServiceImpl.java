package coldfusion.runtime;

import coldfusion.server.RuntimeService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** The runtime's settings, read from neo-runtime.xml (a Java properties XML file) in the lib directory. */
public class RuntimeServiceImpl implements RuntimeService {
    private volatile boolean javaRegexEngineEnabled;
    private volatile boolean serviceFactoryDisabled;
    private volatile String libDir = System.getProperty("coldfusion.libPath", "001_coldfusion/src/main/webapp/WEB-INF/cfusion/lib");
    private volatile Map errors = new HashMap();

    /** The charset of page output and documents, unless a page names another. */
    public static String getDefaultCharset() {
        return System.getProperty("coldfusion.defaultCharset", "UTF-8");
    }

    /** True when path lies in a WEB-INF directory. */
    public static boolean isWebInfPath(String path) {
        return (path.replace('\\', '/') + "/").toUpperCase().contains("/WEB-INF/");
    }

    /** Reads the settings file of the lib directory. */
    public void start() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(new File(libDir, "neo-runtime.xml"))) {
            settings.loadFromXML(in);
        }
        errors = new HashMap(settings);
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
        return errors;
    }

    public String getLibDir() {
        return libDir;
    }

    public void setLibDir(String libDir) {
        this.libDir = libDir;
    }
}
