package coldfusion.runtime;

import coldfusion.server.RuntimeService;

public class RuntimeServiceImpl implements RuntimeService {
    private volatile boolean javaRegexEngineEnabled;

    public boolean isJavaRegexEngineEnabled() {
        return javaRegexEngineEnabled;
    }

    public void setJavaRegexEngineEnabled(boolean enabled) {
        javaRegexEngineEnabled = enabled;
    }
}
