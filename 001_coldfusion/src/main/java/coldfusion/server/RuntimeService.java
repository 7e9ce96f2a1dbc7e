package coldfusion.server;

import java.util.Map;

/** The runtime's settings for running pages. */
public interface RuntimeService extends Service {
    /** True when regular expression functions run on java.util.regex instead of re2j. */
    boolean isJavaRegexEngineEnabled();

    /** True when pages may not use the runtime's own classes. */
    boolean isServiceFactoryDisabled();

    /** The error page settings: missing_template, site_wide and EnableHTTPStatus. */
    Map getErrors();

    /** The directory of the runtime's settings and data files. */
    String getLibDir();

    /** The runtime's root directory; its wwwroot holds the components the AI features load by path. */
    String getRootDir();

    /** Forgets the component classes found so far. */
    void clearComponentCache(boolean notifyCentralConfig);

    /** Forgets the cached templates under folder (a file system path). */
    void clearTemplateFolderFromCache(String folder, boolean notifyCentralConfig);

    /** Forgets every cached template, so trusted templates are read again. */
    void clearTrustedCache(boolean notifyCentralConfig);
}
