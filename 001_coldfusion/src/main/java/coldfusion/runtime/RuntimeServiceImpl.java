package coldfusion.runtime;

import coldfusion.server.RuntimeService;

public class RuntimeServiceImpl implements RuntimeService {
    private volatile boolean javaRegexEngineEnabled;
    private volatile boolean serviceFactoryDisabled;

    /** True when path lies in a WEB-INF directory. */
    public static boolean isWebInfPath(String path) {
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
}
