package coldfusion.filter;

import coldfusion.runtime.NeoPageContext;

import jakarta.servlet.ServletContext;

/** The state of one page request, bound to the thread that runs it. */
public class FusionContext {
    private static final ThreadLocal<FusionContext> current = new ThreadLocal<>();

    public NeoPageContext pageContext;
    /** The web application the request runs in. */
    public ServletContext application;
    private String applicationName;
    private String applicationPath;
    private String pagePath;

    /** The request context of this thread, or null outside a request. */
    public static FusionContext getCurrent() {
        return current.get();
    }

    public static void setCurrent(FusionContext context) {
        current.set(context);
    }

    /** The name the request's application runs under, or null. */
    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /** The file system path of a path under the web root. */
    public String getRealPath(String virtualPath) {
        return application.getRealPath(virtualPath);
    }

    /** The root directory of the request's application, or null when it has none. */
    public String getApplicationPath() {
        return applicationPath;
    }

    public void setApplicationPath(String applicationPath) {
        this.applicationPath = applicationPath;
    }

    /** The file system path of the page being run. */
    public String getPagePath() {
        return pagePath;
    }

    public void setPagePath(String pagePath) {
        this.pagePath = pagePath;
    }
}
