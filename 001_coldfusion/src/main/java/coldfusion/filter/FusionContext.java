package coldfusion.filter;

import coldfusion.runtime.NeoPageContext;

/** The state of one page request, bound to the thread that runs it. */
public class FusionContext {
    private static final ThreadLocal<FusionContext> current = new ThreadLocal<>();

    public NeoPageContext pageContext;
    private String applicationPath;
    private String pagePath;

    /** The request context of this thread, or null outside a request. */
    public static FusionContext getCurrent() {
        return current.get();
    }

    public static void setCurrent(FusionContext context) {
        current.set(context);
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
