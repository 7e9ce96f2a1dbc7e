/*
 * Holds one request's page, request, response and buffered output, and resolves attributes over
 * four scopes. Page attributes live in a map, which is the compiled page's variables when the page
 * is a CFPage. The other scopes are reached through the request, its existing session and the
 * servlet context. initialize must run before use, and pushBody and popBody swap nested body
 * writers in and out of out through a stack.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import jakarta.el.ELContext;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.tagext.BodyContent;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/** The page context of a request: its page, request, response, output and attribute scopes. */
public class NeoPageContext extends PageContext implements Cloneable {
    private FusionContext fusionContext;
    private Servlet page;
    private ServletRequest request;
    private ServletResponse response;
    private NeoJspWriter out;
    /**
     * Writers that out replaced, with the innermost on top. popBody restores from here, and
     * popping an empty stack throws NoSuchElementException.
     */
    private Deque<NeoJspWriter> enclosingWriters = new ArrayDeque<>();
    private LocalScope activeFunctionLocalScope;
    private boolean flushOutput = true;
    private Map<String, Object> pageAttributes = new HashMap<>();

    /** A copy with its own page attributes and body stack, sharing the request, response and output. */
    public Object clone() throws CloneNotSupportedException {
        // super.clone shares every field, so the attribute map and body stack are copied to keep
        // puts and pushes on the copy out of the original. If the map was the page's variables,
        // the copy's attributes no longer reach them.
        NeoPageContext copy = (NeoPageContext) super.clone();
        copy.pageAttributes = new HashMap<>(pageAttributes);
        copy.enclosingWriters = new ArrayDeque<>(enclosingWriters);
        return copy;
    }

    public FusionContext getFusionContext() {
        return fusionContext;
    }

    public void setFusionContext(FusionContext fusionContext) {
        this.fusionContext = fusionContext;
    }

    public void initialize(Servlet page, ServletRequest request, ServletResponse response, String errorPageURL,
                           boolean needsSession, int bufferSize, boolean autoFlush) {
        this.page = page;
        this.request = request;
        this.response = response;
        // The response's writer is not fetched here; output waits in this buffer until a flush.
        this.out = new NeoJspWriter(response);
        // A compiled page's variables are its page scope.
        pageAttributes = page instanceof CFPage ? ((CFPage) page).variables : new HashMap<>();
    }

    /** Sends the buffered output to the response, unless flushing was turned off. */
    public void flushOutput() throws IOException {
        if (flushOutput) out.flush();
    }

    public void setFlushOutput(boolean flushOutput) {
        this.flushOutput = flushOutput;
    }

    public void release() {
        page = null;
        request = null;
        response = null;
        out = null;
        // When initialize used the page's variables map, this empties those variables too, since
        // it is the same map.
        pageAttributes.clear();
    }

    public HttpSession getSession() {
        // getSession(false) never creates a session. It also returns null before initialize or
        // after release, when request is null.
        return request instanceof HttpServletRequest ? ((HttpServletRequest) request).getSession(false) : null;
    }

    public Object getPage() {
        return page;
    }

    public ServletRequest getRequest() {
        return request;
    }

    public ServletResponse getResponse() {
        return response;
    }

    public Exception getException() {
        // Read from request scope, so this is null when no request is set. A value there that is
        // not an Exception fails the cast.
        return (Exception) getAttribute(EXCEPTION, REQUEST_SCOPE);
    }

    public ServletConfig getServletConfig() {
        return page.getServletConfig();
    }

    public ServletContext getServletContext() {
        return request.getServletContext();
    }

    public void forward(String path) throws ServletException, IOException {
        request.getRequestDispatcher(path).forward(request, response);
    }

    public void include(String path) throws ServletException, IOException {
        include(path, true);
    }

    public void include(String path, boolean flush) throws ServletException, IOException {
        // Flushing first puts the page's buffered output ahead of the included output. It calls
        // the writer directly, so setFlushOutput(false) does not stop it.
        if (flush) out.flush();
        request.getRequestDispatcher(path).include(request, response);
    }

    public void handlePageException(Exception e) throws ServletException {
        handlePageException((Throwable) e);
    }

    public void handlePageException(Throwable t) throws ServletException {
        // No error page is used: every throwable is rethrown wrapped in a ServletException.
        throw new ServletException(t);
    }

    public void setAttribute(String name, Object value) {
        setAttribute(name, value, PAGE_SCOPE);
    }

    public void setAttribute(String name, Object value, int scope) {
        // APPLICATION_SCOPE and any unknown number fall to the servlet context. SESSION_SCOPE
        // needs an existing session, as getSession does not create one.
        switch (scope) {
            case PAGE_SCOPE: pageAttributes.put(name, value); break;
            case REQUEST_SCOPE: request.setAttribute(name, value); break;
            case SESSION_SCOPE: getSession().setAttribute(name, value); break;
            default: getServletContext().setAttribute(name, value);
        }
    }

    public Object getAttribute(String name) {
        return pageAttributes.get(name);
    }

    public Object getAttribute(String name, int scope) {
        switch (scope) {
            case PAGE_SCOPE: return pageAttributes.get(name);
            case REQUEST_SCOPE: return request == null ? null : request.getAttribute(name);
            case SESSION_SCOPE: return getSession() == null ? null : getSession().getAttribute(name);
            default: return request == null ? null : getServletContext().getAttribute(name);
        }
    }

    public Object findAttribute(String name) {
        // When no scope holds name, getAttributesScope gives 0, which reaches the application
        // branch and returns null. A name held only by the request gives 2, REQUEST_SCOPE.
        return getAttribute(name, getAttributesScope(name));
    }

    public void removeAttribute(String name) {
        // Removes name from every scope, page through application, not just from the first scope
        // that holds it.
        for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++) removeAttribute(name, scope);
    }

    public void removeAttribute(String name, int scope) {
        // This check skips scopes without the name, so session scope with no session is passed
        // over instead of failing.
        if (getAttribute(name, scope) == null) return;
        switch (scope) {
            case PAGE_SCOPE: pageAttributes.remove(name); break;
            case REQUEST_SCOPE: request.removeAttribute(name); break;
            case SESSION_SCOPE: getSession().removeAttribute(name); break;
            default: getServletContext().removeAttribute(name);
        }
    }

    /** The first scope, page to application, that holds name; 0 when none does. */
    public int getAttributesScope(String name) {
        // Page scope comes first, so a page attribute hides a request attribute of the same name.
        for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++) {
            if (getAttribute(name, scope) != null) return scope;
        }
        return 0;
    }

    public Enumeration<String> getAttributeNamesInScope(int scope) {
        switch (scope) {
            case PAGE_SCOPE: return Collections.enumeration(pageAttributes.keySet());
            case REQUEST_SCOPE: return request.getAttributeNames();
            case SESSION_SCOPE: return getSession().getAttributeNames();
            default: return getServletContext().getAttributeNames();
        }
    }

    public JspWriter getOut() {
        return out;
    }

    /** Output now goes to a new body content, until popBody. */
    public BodyContent pushBody() {
        enclosingWriters.push(out);
        // The new writer encloses the old one and starts with output enabled, whatever the
        // enclosing writer's cfoutput state.
        out = new NeoJspWriter(response, out);
        return out;
    }

    public JspWriter popBody() {
        // The popped body's buffered text is not copied into the restored writer here. It is lost
        // unless the caller wrote it out from the body that pushBody returned.
        out = enclosingWriters.pop();
        return out;
    }

    /** The local scope of the innermost function running on this page, or null outside functions. */
    public LocalScope getActiveFunctionLocalScope() {
        return activeFunctionLocalScope;
    }

    public void setActiveFunctionLocalScope(LocalScope scope) {
        activeFunctionLocalScope = scope;
    }

    /** Pages evaluate no JSP expression language. */
    public ELContext getELContext() {
        return null;
    }
}
