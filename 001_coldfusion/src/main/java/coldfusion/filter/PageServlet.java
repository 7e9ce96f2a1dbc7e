/*
 * Serves each page request by linking a new FusionContext and NeoPageContext to each other and to
 * the request, response and servlet context, storing a cgi struct, and then running one shared
 * filter chain. While the chain runs, the context is set as current for the thread. Output is
 * flushed only when the chain returns normally, and a missing template becomes a 404. In every
 * case the thread's current context is cleared and the page context is released.
 */
package coldfusion.filter;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateNotFoundException;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Runs page requests: builds the request's FusionContext and page context, runs the filter chain
 * (errors handled by ExceptionFilter, the page run by CfincludeFilter) and sends the output.
 */
public class PageServlet extends HttpServlet {
    /**
     * Built once and shared by every request this servlet serves; each request's data reaches the
     * filters through the FusionContext passed to invoke.
     */
    private final FusionFilter chain = new ExceptionFilter(new CfincludeFilter());

    /** Points the runtime at the web application's lib directory and starts its services. */
    public void init() throws ServletException {
        ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).setLibDir(getServletContext().getRealPath("/WEB-INF/cfusion/lib"));
        try {
            // If services fail to start, init throws a ServletException, so the container does not
            // put this servlet in service.
            ServiceFactory.startServices();
        } catch (ServiceException e) {
            throw new ServletException(e);
        }
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        FusionContext context = new FusionContext();
        context.request = request;
        context.response = response;
        context.application = getServletContext();
        context.setServlet(this);
        context.setPagePath(getServletContext().getRealPath(request.getServletPath()));
        NeoPageContext pageContext = new NeoPageContext();
        pageContext.initialize(this, request, response, null, false, 0, false);
        pageContext.setFusionContext(context);
        context.pageContext = pageContext;
        Struct cgi = new Struct();
        cgi.put("SERVER_SOFTWARE", getServletContext().getServerInfo());
        cgi.put("SCRIPT_NAME", request.getServletPath());
        // A request without a query string stores empty text rather than null.
        cgi.put("QUERY_STRING", request.getQueryString() == null ? "" : request.getQueryString());
        cgi.put("REMOTE_ADDR", request.getRemoteAddr());
        pageContext.setAttribute("cgi", cgi);
        response.setContentType("text/html;charset=UTF-8");
        // Set before the chain runs so code called from the filters can find this request's
        // context on the thread; the finally block clears it so a reused thread does not keep it.
        FusionContext.setCurrent(context);
        try {
            chain.invoke(context);
            // Reached only when the chain returns normally, so no output is flushed when any
            // exception is thrown.
            pageContext.flushOutput();
        } catch (TemplateNotFoundException notFound) {
            // A template that cannot be found answers with 404 instead of raising an error.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } catch (IOException | RuntimeException e) {
            // IOException and unchecked exceptions pass through unchanged, since service may throw
            // them; any other Throwable is wrapped in a ServletException.
            throw e;
        } catch (Throwable t) {
            throw new ServletException(t);
        } finally {
            FusionContext.setCurrent(null);
            pageContext.release();
        }
    }
}
