package coldfusion.server;

/** The runtime's settings for running pages. */
public interface RuntimeService {
    /** True when regular expression functions run on java.util.regex instead of re2j. */
    boolean isJavaRegexEngineEnabled();

    /** True when pages may not use the runtime's own classes. */
    boolean isServiceFactoryDisabled();
}
