package coldfusion.filter;

import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.ApplicationSettings;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.runtime.Struct;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

/** The state of one page request, bound to the thread that runs it. */
public class FusionContext implements Cloneable {
    /**
     * Each thread sees only the context it set itself; a new thread sees null until setCurrent.
     */
    private static final ThreadLocal<FusionContext> current = new ThreadLocal<>();

    public NeoPageContext pageContext;
    /** The request's scopes that pages do not name directly (CFDOCUMENT, APPLICATION, ...). */
    public Struct hiddenScope = new Struct();
    public HttpServletRequest request;
    public HttpServletResponse response;
    /** The request's <cferror type=exception> handlers, in the order they were declared. */
    public List exceptionHandlers = new ArrayList();
    /** The <cferror type=request> handler, or null. */
    public ExceptionHandler requestExceptionHandler;
    /** The <cferror type=validation> handler, or null. */
    public ExceptionHandler validationExceptionHandler;
    private Servlet servlet;
    private boolean useMappings;
    private boolean asyncThread;
    private ApplicationSettings applicationSettings;
    /** The web application the request runs in. */
    public ServletContext application;
    private String applicationName;
    private String applicationPath;
    private String pagePath;

    /** The application scope of this thread's request: the one its context holds, else its application's; null outside one. */
    public static Scope getApplicationScope() {
        FusionContext context = getCurrent();
        if (context == null) return null;
        Object scope = context.hiddenScope.get("APPLICATION");
        // A Scope in the hidden scope wins over the application's tracked scope. Any other value
        // there is ignored.
        return scope instanceof Scope ? (Scope) scope : ApplicationScopeTracker.getApplicationScope(context.getApplicationName());
    }

    /** The settings of this thread's application, or null outside one. */
    public static ApplicationSettings getApplicationSettings() {
        FusionContext context = getCurrent();
        return context == null ? null : context.applicationSettings;
    }

    public void setApplicationSettings(ApplicationSettings applicationSettings) {
        this.applicationSettings = applicationSettings;
    }

    /** A copy with its own hidden scopes, sharing the page context, request and response. */
    public Object clone() throws CloneNotSupportedException {
        // Shallow: the copy shares exceptionHandlers, the handlers and settings with the original.
        FusionContext copy = (FusionContext) super.clone();
        copy.hiddenScope = new Struct();
        // A new hidden scope with the same entries: adding or removing entries does not reach the
        // original, but the values are shared.
        copy.hiddenScope.putAll(hiddenScope);
        return copy;
    }

    /** Marks the context as used by a thread other than the request's own. */
    public void setAsyncThread(boolean asyncThread) {
        this.asyncThread = asyncThread;
    }

    public boolean isAsyncThread() {
        return asyncThread;
    }

    /** The request context of this thread, or null outside a request. */
    public static FusionContext getCurrent() {
        return current.get();
    }

    public static void setCurrent(FusionContext context) {
        // Passing null clears the thread's context.
        current.set(context);
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public ServletContext getServletContext() {
        return application;
    }

    /** The servlet that runs the request. */
    public Servlet getServlet() {
        return servlet;
    }

    public void setServlet(Servlet servlet) {
        this.servlet = servlet;
    }

    /**
     * Turns the resolution of paths through mappings on or off and returns the previous setting.
     * The runtime defines no mappings besides the web root, so paths resolve alike either way.
     */
    public boolean setUseMappings(boolean useMappings) {
        // Returned so a caller can restore the previous setting afterwards.
        boolean previous = this.useMappings;
        this.useMappings = useMappings;
        return previous;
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
        // Null when the servlet container cannot map the path to a file.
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

    /** A <cferror> handler: the template run for exceptions of a Java type, or of a thrown type. */
    public static class ExceptionHandler {
        public Class type;
        public String exception;
        public String mailto;
        public String template;

        public ExceptionHandler(Class type, String exception, String mailto, String template) {
            this.type = type;
            this.exception = exception;
            this.mailto = mailto;
            this.template = template;
        }
    }
}
