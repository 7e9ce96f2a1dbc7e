package coldfusion.filter;

import coldfusion.compiler.ParseException;
import coldfusion.log.CFLogs;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.AbortMessageException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.CFRestHTTPException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfErrorWrapper;
import coldfusion.runtime.CustomException;
import coldfusion.runtime.ExceptionInformation;
import coldfusion.runtime.ExceptionScope;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoJspWriter;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.runtime.StringFunc;
import coldfusion.runtime.TemplateNotFoundException;
import coldfusion.runtime.TemplateProxy;
import coldfusion.server.DebuggingService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.serverless.ServerlessUtil;
import coldfusion.util.BOMReader;
import coldfusion.util.Utils;
import coldfusion.xml.rpc.CFCInvocationException;
import coldfusion.xml.rpc.CFCServlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Chain link that wraps the next filter; all of its work happens on the way back out, when
 * next.invoke throws.
 */
public final class ExceptionFilter extends FusionFilter {
    private static final String MISSING_TEMPLATE = "missing";
    private static final String SITE_TEMPLATE = "site";

    /**
     * Request attribute key set on the first pass through handleException; its presence on a later
     * call means an error handler itself failed, so handling stops instead of recursing.
     */
    public final static String BISCUIT = "coldfusion.ExceptionFilter.biscuit";
    /**
     * Compared with the configured handler paths by endsWith after lower-casing the configured
     * value.
     */
    private static final String SECURE_MISSING_TEMPLATE_PATH = "/cfide/administrator/templates/missing_template_eror.cfm";
    private static final String SECURE_SITE_WIDE_TEMPLATE_PATH = "/cfide/administrator/templates/secure_profile_error.cfm";

    public ExceptionFilter(FusionFilter next) {
        super(next);
    }

    /**
     * No-op; this filter does its exception work in invoke.
     */
    public void doCatch(Throwable ex) throws Throwable {
    }

    /**
     * Rethrows the original exception unless handleException reports it handled. A
     * TemplateNotFoundException raised during handling is passed on as is, and so is any
     * non-Exception Throwable. Any other Exception raised during handling is printed to stderr,
     * and the original exception is rethrown in its place.
     */
    public void invoke(FusionContext context) throws Throwable {
        // The writer is taken before the call so the same buffered output can be cleared or
        // captured by the handlers afterwards.
        Writer out = context.pageContext.getOut();
        try {
            next.invoke(context);
        } catch (Throwable ex) {
            try {
                // Switches output on in case the failure happened inside a region where output was
                // suppressed, so the error page is not swallowed.
                if (out instanceof CFOutput) {
                    ((CFOutput) out).cfoutput(true);
                }
                if (ServerlessUtil.isLambdaEnv()) {
                    ex.printStackTrace();
                }
                // NeoException.unwrap strips wrapper layers so handler matching runs on the
                // underlying exception type.
                if (!handleException(context, out, NeoException.unwrap(ex), true)) {
                    throw ex;
                }
            } catch (TemplateNotFoundException notFound) {
                // Lets the status-200 missing index.cfm case from runMissingTemplateHandler escape
                // without the stderr trace below.
                throw notFound;
            } catch (Exception exPrime) {
                // re-throw the original exception
                System.err.println("Exception thrown by error-handling template:");
                exPrime.printStackTrace(System.err);
                throw ex;
            }
        }
    }

    /**
     * Returns true when some handler produced the response. setErrorStatus is false only for the
     * REST custom-exception path, which has already set its own status and must not have it
     * overwritten with 500 at the end.
     */
    private boolean handleException(FusionContext context, Writer out, Throwable ex, boolean setErrorStatus) throws IOException {
        HttpServletRequest request = context.getRequest();
        HttpServletResponse response = context.getResponse();
        Map error_settings = ServiceFactory.getRuntimeService().getErrors();
        boolean enableStatusCodes = true;
        // EnableHTTPStatus in the runtime error settings gates every setStatus call below; when
        // the key is absent, statuses are set.
        if (error_settings.containsKey("EnableHTTPStatus")) {
            enableStatusCodes = Cast._boolean(error_settings.get("EnableHTTPStatus"));
        }
        DebuggingService debuggingService = ServiceFactory.getDebuggingService();
        boolean robustEnabled = false;
        if (debuggingService != null) {
            robustEnabled = debuggingService.isRobustEnabled();
        }
        // In a Lambda environment robust debugging is forced on, whatever the debugging service
        // says; the value is only passed on to handleRestException.
        if (ServerlessUtil.isLambdaEnv()) {
            robustEnabled = true;
        }

        // Aborts, as from cfabort, end the request normally, so they count as handled. The biscuit
        // is not set for them.
        if (ex instanceof AbortException) {
            return true;
        }
        if (ex instanceof RequestTimedOutException)
            ServiceFactory.getMetricsService().updateMetric("errorCount", 1);
        // Checked before setting, so the first call on a request proceeds and any later call
        // returns false. invoke then rethrows.
        if (request.getAttribute(BISCUIT) != null) {
            // el biscuito is already set!  This means our beloved handler has
            // thrown its own exception, and there's no sense recursing on
            // this overachiever...
            return false;
        }
        request.setAttribute(BISCUIT, "exception handler already invoked");

        // log the exception via RequestMonitor, unless this is a missing-template exception
        if (!(ex instanceof TemplateNotFoundException)) {
            String url = null;
            if (context != null && context.request != null) {
                url = context.request.getRequestURL().toString();
            }
            RequestMonitorEventProcessor.onError(ex, url);
        }
        // check if debugging is running on this thread
        DebuggingService ds = ServiceFactory.getDebuggingService();
        // The debugger is only notified when the service exists, passes check(8) and has a
        // debugger attached.
        if (ds != null && ds.check(8) && ds.getDebugger() != null) {
            ds.getDebugger().exception(ex);
        }

        // handle form-validation exceptions
        if (ex instanceof FormValidationException) {
            // If no validation handler is registered or its file cannot be read, control falls
            // through to logging and the built-in handler at the end.
            if (runValidationHandler((NeoJspWriter) out, context, (FormValidationException) ex)) {
                return true;
            }
        }
        // handle (site-wide) missing-template exceptions
        else if (ex instanceof TemplateNotFoundException) {
            // an AbortException thrown while running the handler counts as handled
            try {
                // A handled missing template still gets a 404 status when status codes are
                // enabled. An AbortException from the handler template counts as handled without a
                // status.
                if (runMissingTemplateHandler(context, ex)) {
                    if (enableStatusCodes) {
                        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    }
                    logErrorTofile(context, ex);
                    return true;
                }
            } catch (AbortException exx) {
                // absorb
                return true;
            }

        } else if (ex instanceof CFRestHTTPException) {
            // A REST wrapper is never handled itself; its cause is processed instead, and whatever
            // that returns is returned here.
            boolean exceptionHandled = false;
            Throwable cause = ((CFRestHTTPException) ex).getCause();
            //clean up previously set exception handler biscuit
            context.getRequest().removeAttribute(BISCUIT);
            if (cause instanceof CFCInvocationException) {
                Throwable baseCause = ((CFCInvocationException) cause).getCause();
                // Only a CustomException nested in a CFC invocation failure takes the
                // status-from-errorcode route; other causes go through the normal path with
                // setErrorStatus true.
                if (baseCause instanceof CustomException) {
                    CustomException customException = (CustomException) baseCause;
                    exceptionHandled = handleRestException(enableStatusCodes, robustEnabled, context, customException);
                } else {
                    exceptionHandled = handleException(context, out, cause, true);
                }
            } else {
                exceptionHandled = handleException(context, out, cause, true);
            }
            // Flushes whatever the chosen handler wrote before returning, because this branch
            // bypasses the fallback that flushes in runBuiltInHandler.
            context.pageContext.flushOutput();
            return exceptionHandled;
        }
        // handle standard exceptions
        else if (!(ex instanceof AbortException)) {
            try {
                // Order matters: a registered handler for the exception type wins over the
                // site-wide and request handlers below.
                if (runExceptionHandler(context, ex, request, out)) {
                    return true;
                }
            } catch (AbortMessageException abortEx) {
                // An AbortMessageException from the handler replaces the original exception, so
                // the site-wide and fallback handlers report the abort message instead.
                ex = abortEx;
            } catch (AbortException abortEx) {
                return true;
            } catch (Throwable ex1) {
                try {
                    // If the registered handler template itself throws, the request handler is
                    // tried with that new exception, not the original.
                    if (runRequestHandler(context, (NeoJspWriter) out, ex1)) {
                        if (enableStatusCodes) {
                            context.getResponse().setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        }
                        return true;
                    }
                } catch (AbortException exe) {
                    // absorb
                    return true;
                }

            }
            // only if the response is not committed we can set the header
            if (!response.isCommitted()) {
                response.setHeader("server-error", "true");
            }
            // if we got here, no format-specific handlers were found; so,
            // run the site-wide and general request handlers...
            try {
                // The site-wide template has priority over the static request handler. It is
                // logged because a successful site-wide page otherwise leaves no trace of the
                // error.
                if (runSiteWideHandler(context, ex, request, out)) {
                    logErrorTofile(context, ex);
                    return true;
                } else if (runRequestHandler(context, (NeoJspWriter)out, ex)) {
                    if (enableStatusCodes) {
                        context.getResponse().setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    }
                    return true;
                }
            } catch (AbortException exl) {
                return true;
            }
        }
        // Reached when no handler took over, and also after a handler returned false. The error is
        // logged before the built-in lookup so it is recorded even if that lookup also fails.
        logErrorTofile(context, ex);
        if (enableStatusCodes) {
            if (ex instanceof TemplateNotFoundException) {
                context.getResponse().setStatus(HttpServletResponse.SC_NOT_FOUND);
                RequestMonitorEventProcessor.onError(ex);
            } else if (setErrorStatus)
            {
                // A CFC request naming a method that does not exist gets 404 rather than 500.
                if (context.getServlet() instanceof CFCServlet && ex instanceof TemplateProxy.InvalidMethodNameException) {
                    context.getResponse().setStatus(HttpServletResponse.SC_NOT_FOUND);
                } else {
                    context.getResponse().setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
        }
        // Its result is the final answer; false makes invoke rethrow the original exception to the
        // container.
        return runBuiltInHandler(context, ex);
    }

    @SuppressWarnings("unchecked")
    private void handleSecureProfileLogging(FusionContext context, Throwable ex, String type) {
        if (ServiceFactory.getSecurityService().isSecureProfile()) {
            RuntimeService rtm = ServiceFactory.getRuntimeService();
            Map errors = rtm.getErrors();
            if (type.equals(MISSING_TEMPLATE)) {
                Object temp = errors.get("missing_template");
                if (temp != null) {
                    if (temp instanceof String) {
                        String handle = (String) temp;
                        if (handle.toLowerCase().endsWith(SECURE_MISSING_TEMPLATE_PATH)) {
                            logErrorTofile(context, ex);
                        }
                    }
                }
            } else {
                Object temp = errors.get("site_wide");
                if (temp != null) {
                    if (temp instanceof String) {
                        String handle = (String) temp;
                        if (handle.toLowerCase().endsWith(SECURE_SITE_WIDE_TEMPLATE_PATH)) {
                            logErrorTofile(context, ex);
                        }
                    }
                }
            }
        }
    }

    private void logErrorTofile(FusionContext context, Throwable ex) {
        // The message comes from the wrapper so it carries the page path and, when known, the line
        // of the failure. The original exception is passed for the stack trace.
        String message = new ApplicationExceptionWrapper(ex, context.getPagePath()).getMessage();
        CFLogs.APPLICATION_LOG.error(message, ex);
    }

    /**
     * Status defaults to 500; a non-blank error code must parse as an int and becomes the status.
     * For example, errorcode "404" gives 404, "  " keeps 500, and "abc" throws
     * InvalidHTTPStatusException. The custom exception then goes through the normal handlers with
     * setErrorStatus false, so the status chosen here survives.
     */
    private boolean handleRestException(boolean enableStatusCodes, boolean robustEnabled, FusionContext context, CustomException customException) throws IOException {
        if (enableStatusCodes) {
            int status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            String errorCode = customException.getErrorCode();
            if (null != errorCode && errorCode.trim().length() > 0) {
                try {
                    status = Cast._int(errorCode);
                } catch (Cast.NumberConversionException e) {
                    throw new CFPage.InvalidHTTPStatusException(errorCode);
                }
            }
            context.getResponse().setStatus(status);
        }
        return handleException(context, context.pageContext.getOut(), customException, false);
    }

    // returns true if the template specified as the onmissingtemplate handler
    // is found and successfully executed; if not, the absence of this handler
    // won't prevent the missing template exception from executed and going to
    // the client.
    @SuppressWarnings("deprecation")
    private boolean runMissingTemplateHandler(FusionContext context, Throwable ex) throws TemplateNotFoundException {
        TemplateNotFoundException tempEx = (TemplateNotFoundException) ex;
        RuntimeService rtm = ServiceFactory.getRuntimeService();
        Map errors = rtm.getErrors();
        // The cgi scope is looked up through the page context. SERVER_SOFTWARE being empty is what
        // triggers the JRun check below.
        Map m = (Map) context.pageContext.findAttribute("cgi");
        String server = (String) m.get("SERVER_SOFTWARE");
        // on JRun without SERVER_SOFTWARE, a missing index.cfm is rethrown with status 200
        if (server == null || server.length() == 0) {
            String ServerInfo = SystemInfo.getServerInfo(context.getServletContext());
            if (ServerInfo.indexOf("JRun") != -1) {
                String template = tempEx.getTemplate();
                int index;
                String fileName;
                // Takes the last path segment. For example, "/app/index.cfm" gives lastIndexOf 4
                // and fileName "index.cfm", and a template with no slash is used whole.
                if ((index = template.lastIndexOf('/')) != -1) {
                    fileName = template.substring(index + 1);
                } else {
                    fileName = template;
                }
                if (fileName.equals("index.cfm")) {
                    // Output flushing is turned off and status forced to 200 before rethrowing.
                    // The exception then escapes handleException, which declares
                    // TemplateNotFoundException, and invoke rethrows it untouched.
                    context.pageContext.setFlushOutput(false);
                    context.getResponse().setStatus(HttpServletResponse.SC_OK);
                    throw tempEx;
                }
            }
        }

        if (errors.containsKey("missing_template")) {
            Object temp = errors.get("missing_template");
            if (temp instanceof String) {
                String handler = (String) temp;
                // A blank setting means no handler. A relative value gets a leading slash, so
                // "errors/missing.cfm" becomes "/errors/missing.cfm" before it is resolved.
                if (!handler.trim().equals("")) {
                    if (!handler.startsWith("/")) {
                        handler = "/" + handler;
                    }
                    // keep this variable local to minimize obscurities...
                    boolean setUseMappings = context.setUseMappings(true);
                    try {
                        File missingHandler = new File(context.getRealPath(handler));
                        // If the handler file does not exist, the method falls through to false
                        // and the normal missing-template response is produced.
                        if (missingHandler.isFile()) {
                            ExceptionScope exInfo = new ExceptionScope(ex);
                            context.pageContext.setAttribute("error", exInfo);
                            context.pageContext.setAttribute("cferror", exInfo);
                            try {
                                new CfincludeFilter().include(missingHandler.getPath(), context);
                            }
                            catch (AbortException ex0) {
                                // Aborts are passed up so handleException can treat them as
                                // handled. Any other failure of the handler is logged and reported
                                // as not handled.
                                throw ex0;
                            }
                            catch (Throwable ex1) {
                                CFLogs.APPLICATION_LOG.error("Exception thrown by error-handling template:");
                                CFLogs.APPLICATION_LOG.error(new ApplicationExceptionWrapper(ex1, context.getRealPath(handler)).getMessage(), ex1);
                                return false;
                            }
                            return true;
                        }
                    } finally {
                        context.setUseMappings(setUseMappings);
                    }
                }
            }
        }
        return false;
    }

    // returns true if the site-wide error handler exists and was run
    // successfully; if not, the absence of this handler won't prevent the
    // original exception from executing and going to the client.
    @SuppressWarnings("deprecation")
    private boolean runSiteWideHandler(FusionContext context, Throwable ex, HttpServletRequest request, Writer out) {
        RuntimeService rtm = ServiceFactory.getRuntimeService();
        if (rtm != null) {
            Map errors = rtm.getErrors();
            if (errors.containsKey("site_wide")) {
                Object temp = errors.get("site_wide");
                if (temp instanceof String) {
                    String page = (String) temp;
                    if (page.trim().length() > 0) {
                        if (!page.startsWith("/")) {
                            page = "/" + page;
                        }
                        boolean setUseMappings = context.setUseMappings(true);
                        try {
                            // getString is read before clear, so the error scope keeps the partial
                            // page output while the handler page starts from an empty buffer.
                            ExceptionScope exInfo = new ExceptionScope(
                                    new CfErrorWrapper(ex, "", request, ((NeoJspWriter) out).getString())
                            );
                            context.pageContext.setAttribute("error", exInfo);
                            context.pageContext.setAttribute("cferror", exInfo);
                            ((NeoJspWriter) out).clear();
                            // Unlike the missing-template handler, the file is not checked for
                            // existence first. A missing file fails inside include and is logged
                            // as a handler error, returning false.
                            new CfincludeFilter().include(context.getRealPath(page), context);
                            return true;
                        } catch (AbortException ex0) {
                            throw ex0;
                        } catch (Throwable ex1) {
                            CFLogs.APPLICATION_LOG.error("Error thrown by site-wide exception handler:");
                            CFLogs.APPLICATION_LOG.error(new ApplicationExceptionWrapper(ex1, context.getRealPath(page)).getMessage(), ex1);
                        } finally {
                            context.setUseMappings(setUseMappings);
                        }
                    }
                }
            }
        }
        return false;
    }

    // returns true if a cfm exception handler for this exception was
    // found and run successfully; if not, the absence of a suitable handler
    // won't prevent the current exception from executing and going to the
    // client.
    @SuppressWarnings("deprecation")
    private boolean runExceptionHandler(FusionContext context, Throwable ex,
                                        HttpServletRequest request, Writer out)
            throws Throwable {
        // Returns false when no handlers are registered, so the caller falls through to the
        // site-wide handler.
        if (context.exceptionHandlers == null) {
            return false;
        }
        // Handlers are scanned in registration order; for an ordinary Java exception the first
        // handler whose type is a superclass or same class wins.
        Class<?> exceptionClass = ex.getClass();
        boolean isCustomException = (ex instanceof CustomException);
        String customExceptionType = isCustomException
                ? ((CustomException) ex).getType()
                : null;
        // If there's no specific handler registered, the best generic
        // handler to use is kept in genericHandler (and executed at the
        // end of this method).
        FusionContext.ExceptionHandler genericHandler = null;
        int count = context.exceptionHandlers.size();
        for (int i = 0; i < count; ++i) {
            FusionContext.ExceptionHandler handler = (FusionContext.ExceptionHandler) context.exceptionHandlers.get(i);
            if (handler.type.isAssignableFrom(exceptionClass)) {
                // If the exception is a CustomException, the dispatch
                // type must equal the <CFThrow*> type
                if (isCustomException) {
                    // if it's a Custom Exception and the handler is
                    // for type Throwable, it might be the best generic
                    // handler if nothing else is found, so hang on to
                    // it in case it's needed later.
                    if (handler.type == java.lang.Throwable.class) {
                        // If several Throwable-typed handlers are registered, each overwrites this
                        // variable, so the last one seen becomes the fallback.
                        genericHandler = handler;
                    }
                    // If the <CFThrow> type equals the handler exception type,
                    // this is the best handler to use; exit immediately.
                    if ((handler.exception != null)
                            && customExceptionType.equalsIgnoreCase(handler.exception)) {
                        return executeHandler(context, ex, request, out, handler);
                    }
                }
                // if the exception is a normal java exception,
                // execute this handler immediately and return
                else {
                    return executeHandler(context, ex, request, out, handler);
                }
            }
        }
        // If we haven't run the handler yet, it's because somebody explicitly
        // threw a tag-based exception that didn't have a perfectly matching
        // dispatch type.  Since the exception was explicitly thrown, executing
        // a generic handler (if one exists) makes more sense than going to the
        // built-in exception handler (which is what would get called
        // otherwise).
        if (genericHandler != null && (exceptionClass.equals(CustomException.class))) {
            return executeHandler(context, ex, request, out, genericHandler);
        }
        return false;
    }

    private boolean executeHandler(FusionContext context, Throwable ex,
                                   HttpServletRequest request, Writer out,
                                   FusionContext.ExceptionHandler handler)
            throws Throwable {
        // Captures the buffered output for the error scope, together with the handler's mailto,
        // before clearing the buffer. The handler template then renders on a clean page.
        NeoJspWriter neoWriter = (NeoJspWriter) out;
        ExceptionScope exInfo = new ExceptionScope(
                new CfErrorWrapper(ex, handler.mailto, request, neoWriter.getString()));
        context.pageContext.setAttribute("error", exInfo);
        context.pageContext.setAttribute("cferror", exInfo);
        neoWriter.clear();
        // Exceptions from the include are not caught here. They reach handleException, which
        // distinguishes aborts, abort messages and other failures.
        new CfincludeFilter().include(handler.template, context);
        return true;
    }

    // returns true if the user put a .cfm file mapped with the exception
    // type and if the template to handle this exception was found and run
    // successfully; if not, the absence of this handler won't prevent the
    // original exception from executing and going to the client.
    private boolean runBuiltInHandler(FusionContext context, Throwable ex)
            throws IOException {
        // Flushes buffered output before the lookup, so the built-in template's output follows
        // whatever the page already produced.
        context.pageContext.flushOutput();
        // A type-specific template for a CustomException takes precedence; only if none exists is
        // the Java class hierarchy searched.
        String path = findCustomHandler(context, ex);
        if (path == null) {
            path = findJavaHandler(context, ex);
        }

        if (path != null) {
            ExceptionScope exInfo = new ExceptionScope(ex);
            context.pageContext.setAttribute("error", exInfo);
            context.pageContext.setAttribute("cferror", exInfo);
            try {
                new CfincludeFilter().include(context.getRealPath(path), context);
                return true;
            } catch (Throwable ex1) {
                CFLogs.APPLICATION_LOG.error("Exception thrown by error-handling template:");
                CFLogs.APPLICATION_LOG.error(new ApplicationExceptionWrapper(ex1, context.getRealPath(path)).getMessage(), ex1);
            }
        }
        return false;
    }

    // returns true if the request handler template was found and run
    private boolean runRequestHandler(FusionContext context, NeoJspWriter jspOut, Throwable ex) {
        // Returns false when no request handler is registered. The handler is a static file with
        // tokens replaced, not an executed template.
        if (context.requestExceptionHandler != null) {
            StringPair[] replaceStrings = new StringPair[12];
            CfErrorWrapper error = new CfErrorWrapper(ex, context.requestExceptionHandler.mailto, context.getRequest(), jspOut.getString());
            // Diagnostics, browser, remote address, referer, query string, template, and the
            // root-cause message and detail are passed through encodeHtml before substitution; the
            // other values are inserted as they are.
            replaceStrings[0] = new StringPair("#ERROR.GENERATEDCONTENT#", error.getGeneratedContent());
            replaceStrings[1] = new StringPair("#ERROR.DIAGNOSTICS#", encodeHtml(error.getDiagnostics()));
            replaceStrings[2] = new StringPair("#ERROR.MAILTO#", error.getMailto());
            replaceStrings[3] = new StringPair("#ERROR.DATETIME#", error.getDateTime().toString());
            replaceStrings[4] = new StringPair("#ERROR.BROWSER#", encodeHtml(error.getBrowser()));
            replaceStrings[5] = new StringPair("#ERROR.REMOTEADDRESS#", encodeHtml(error.getRemoteAddress()));
            replaceStrings[6] = new StringPair("#ERROR.HTTPREFERER#", encodeHtml(error.getHTTPReferer()));
            replaceStrings[7] = new StringPair("#ERROR.QUERYSTRING#", encodeHtml(error.getQueryString()));
            replaceStrings[8] = new StringPair("#ERROR.TEMPLATE#", encodeHtml(error.getTemplate()));
            // The root cause is wrapped in its own ExceptionScope so its type, message and detail
            // can be read by key like the error scope in a template.
            ExceptionScope rootCause = new ExceptionScope(error.getRootCause());
            replaceStrings[9] = new StringPair("#ERROR.ROOTCAUSE.TYPE#", rootCause.get("type").toString());
            replaceStrings[10] = new StringPair("#ERROR.ROOTCAUSE.MESSAGE#", encodeHtml(rootCause.get("message").toString()));
            replaceStrings[11] = new StringPair("#ERROR.ROOTCAUSE.DETAIL#", encodeHtml(rootCause.get("detail").toString()));
            return runSimpleHandler(jspOut, context, context.requestExceptionHandler, replaceStrings);
        }
        return false;
    }

    /**
     * Escapes the five HTML-significant characters and keeps all others, so "a<b & 'c'" becomes
     * "a&lt;b &amp; &#39;c&#39;". A null input returns null rather than an empty string.
     */
    private static String encodeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * One token-to-value substitution applied by runSimpleHandler.
     */
    private static class StringPair {
        public StringPair(String search, String replace) {
            searchStr = search;
            replaceStr = replace;
        }

        public String searchStr, replaceStr;
    }

    // attempts to read the template file, perform string substitution
    // on tokens in the searchStrings array, and then write the resultant
    // stream to the client.
    private boolean runSimpleHandler(NeoJspWriter out, FusionContext context, FusionContext.ExceptionHandler handler, StringPair[] strings) {
        HttpServletRequest request = context.getRequest();
        if (handler != null) {
            out.clear();
            try {
                File templateFile = new File(handler.template);
                // handler.template is tried as a path on its own first; if that is not a file, it
                // is taken as relative to the directory of the current request's real path. For
                // example, "C:\site\app\page.cfm" gives the directory "C:\site\app\", and the
                // template is looked up there.
                if (!templateFile.exists() || !templateFile.isFile()) {
                    String path = Utils.getServletPath(request);
                    String canonicalRealPath = context.pageContext.getServletContext().getRealPath(path);
                    int separatorPos = canonicalRealPath.lastIndexOf(File.separatorChar);
                    String dir = "";
                    if (separatorPos != -1) {
                        dir = canonicalRealPath.substring(0, separatorPos + 1);
                    }
                    templateFile = new File(dir, handler.template);
                }

                FileInputStream fileInStream = null;
                byte[] buf = null;
                String encodingType = null;
                try {
                    fileInStream = new FileInputStream(templateFile);
                    // The file is opened twice: once to read the raw bytes, and once so BOMReader
                    // can detect an encoding from a byte-order mark.
                    int len = (int)templateFile.length();
                    buf = new byte[len];
                    fileInStream.read(buf, 0, len);
                    fileInStream.close();
                    fileInStream = new FileInputStream(templateFile);
                    BOMReader bomReader = new BOMReader(new BufferedInputStream(fileInStream));
                    encodingType = bomReader.getEncoding();
                    fileInStream.close();
                }
                catch (IOException e) {
                    throw (e);
                }
                finally {
                    if (fileInStream != null) {
                        try {
                            fileInStream.close();
                        }
                        catch (IOException e) {}
                    }
                }

                String content;
                // With no encoding detected from a byte-order mark, the bytes are decoded with the
                // platform default charset.
                if (encodingType != null) {
                    content = new String(buf, encodingType);
                }
                else {
                    content = new String(buf);
                }
                for (int i = 0; i < strings.length; i++) {
                    // Pairs are applied in array order, each replacing all case-insensitive
                    // occurrences, so "#error.diagnostics#" in the file matches
                    // "#ERROR.DIAGNOSTICS#".
                    content = StringFunc.ReplaceNoCase(content, strings[i].searchStr, strings[i].replaceStr, "ALL");
                }
                out.write(content);
                return true;
            } catch (FileNotFoundException exception) {
                // A missing handler file is logged to the server log and reported as not handled,
                // so the caller falls back to the remaining handlers.
                exception.printStackTrace(System.out);
                CFLogs.SERVER_LOG.error("Error Handler not found: " + handler.template + " Could not be found");
                return false;
            } catch (IOException writeException) {
                return false;
            }
        }
        return false;
    }

    private boolean runValidationHandler(NeoJspWriter out, FusionContext context, FormValidationException ex) {
        // Fills the three validation tokens and reuses runSimpleHandler; the invalid fields are
        // ex.errors wrapped in a UL element.
        if (context.validationExceptionHandler != null) {
            StringPair[] replaceStrings = new StringPair[3];
            replaceStrings[0] = new StringPair(
                    "#ERROR.VALIDATIONHEADER#", "Form entries incomplete or invalid."
            );
            replaceStrings[1] = new StringPair(
                    "#ERROR.INVALIDFIELDS#", "<UL>" + ex.errors + "</UL>"
            );
            replaceStrings[2] = new StringPair(
                    "#ERROR.VALIDATIONFOOTER#", "Please go <a href=\"javascript:history.back()\">back</a> and correct the problem."
            );
            return runSimpleHandler(out, context, context.validationExceptionHandler, replaceStrings);
        }
        return false;
    }

    private String findCustomHandler(FusionContext context, Throwable ex) {
        if (!(ex instanceof CustomException)) {
            return null;
        }

        CustomException customEx = (CustomException) ex;
        // The cfthrow type is mapped to a path by turning dots into slashes. Segments are then
        // dropped from the right until a file exists.
        String typeName = customEx.getType();

        String handler, path;
        do {
            // For type "a.b.c" the candidates are /WEB-INF/exception/a/b/c.cfm, then a/b.cfm, then
            // a.cfm. When no dot remains, null is returned.
            handler = "/WEB-INF/exception/" + typeName.replace('.', '/');
            if (fileExists(context, path = handler + ".cfm")) {
                return path;
            }

            int dot = typeName.lastIndexOf('.');
            if (dot == -1) {
                return null;
            }

            typeName = typeName.substring(0, dot);
        }
        while (true);

    }

    private boolean fileExists(FusionContext context, String path) {
        // Paths are resolved through the context's real-path mapping, and only regular files
        // count, not directories.
        File file = new File(context.getRealPath(path));
        return file.isFile();
    }

    private String findJavaHandler(FusionContext context, Throwable ex) {
        Class type = ex.getClass();
        Class throwableClass = Throwable.class;

        do {
            // see if there's an exception handler registered for this exception type
            String handler = "/WEB-INF/exception/" + type.getName().replace('.', '/');
            String path;
            if (fileExists(context, path = handler + ".cfm")) {
                return path;
            } else {
                type = type.getSuperclass();
            }
        } while (throwableClass.isAssignableFrom(type));
        return null;
    }

    // wrapper class to allow for simplified detail gathering on ApplicationExceptions
    public static class ApplicationExceptionWrapper extends ApplicationException {
        public String pagePath;
        public String lineNumber = "";
        private Throwable rootEx;

        public ApplicationExceptionWrapper(Throwable rootEx, String pagePath) {
            this.rootEx = rootEx;
            this.pagePath = pagePath;
            int linenum;
            // Parse errors report their own line; for other exceptions, ExceptionInformation
            // derives the line from the exception.
            if (rootEx instanceof ParseException) {
                linenum = ((ParseException) rootEx).getLine();
            } else {
                ExceptionInformation info = new ExceptionInformation(rootEx);
                linenum = info.getLine();
            }

            // Zero or a negative line leaves lineNumber empty. A line of 12 gives ", line: 12".
            if (linenum > 0) {
                lineNumber = ", line: " + linenum;
            }
        }

        public String getRootMessage() {
            if (rootEx instanceof NeoException) {
                // For NeoException the detail is appended directly to the message with no
                // separator between them.
                return rootEx.getMessage() + ((NeoException) rootEx).getDetail();
            }
            return rootEx.getMessage();
        }

        /**
         * Printing the root exception's trace keeps log output pointing at the real failure, not
         * at where this wrapper was built.
         */
        public void printStackTrace() {
            rootEx.printStackTrace();
        }

        public void printStackTrace(PrintWriter s) {
            rootEx.printStackTrace(s);
        }

        public void printStackTrace(PrintStream s) {
            rootEx.printStackTrace(s);
        }
    }
}
