package coldfusion.securityanalyzer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The analyzer's rule names and messages, and the tag variables read from tags.json. */
public final class SecurityAnalyzerConstants {
    public static final String UNNAMEDAPP = "unnamedapp";
    public static final String XSS = "xss";
    public static final String SQLINJECTION = "sqlinjection";

    /** The built-in rules, all applied when no rules file was read. */
    public static final Set<String> RULESSET = Set.of(UNNAMEDAPP, XSS, SQLINJECTION);

    public static final String UNNAMEDAPPMESSAGE = "The application has no name: set this.name in Application.cfc or the name attribute of cfapplication in Application.cfm.";
    public static final String XSSMESSAGE = "A URL or form value is written to the page without an encodeFor function.";
    public static final String SQLINJECTIONMESSAGE = "A value is written into the SQL of cfquery instead of being passed with cfqueryparam.";

    /** Per rule, the tags and the attributes of each that hold dynamic values. */
    public static final Map<String, Map<String, List<String>>> dynamicTagVariablesMap = new ConcurrentHashMap<>();

    /** Per rule, the tags whose body it checks. */
    public static final Map<String, List<String>> staticTagVariablesMap = new ConcurrentHashMap<>();

    private SecurityAnalyzerConstants() {
    }
}
