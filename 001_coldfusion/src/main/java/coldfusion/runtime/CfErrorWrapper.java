/*
 * Captures the failed request's user agent, client address, referer, query string and servlet
 * path, plus the time, when it is constructed, so an error page can read them later. A missing
 * value, and a null mailto, become empty text rather than null. Diagnostics are rebuilt from the
 * root cause on each call.
 */
package coldfusion.runtime;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;

/** An exception with the request it broke, as the ERROR variables of an error page show them. */
public class CfErrorWrapper extends Exception {
    private final Throwable rootCause;
    private final String mailto;
    private final String generatedContent;
    /**
     * The moment the wrapper was created, reported as the error's time.
     */
    private final Date dateTime = new Date();
    private final String browser;
    private final String remoteAddress;
    private final String referer;
    private final String queryString;
    private final String template;

    public CfErrorWrapper(Throwable ex, String mailto, HttpServletRequest request, String generatedContent) {
        // The wrapped exception supplies both the message and the cause; a null ex fails here with
        // a NullPointerException.
        super(ex.getMessage(), ex);
        this.rootCause = ex;
        this.mailto = mailto == null ? "" : mailto;
        this.generatedContent = generatedContent;
        this.browser = text(request.getHeader("User-Agent"));
        this.remoteAddress = text(request.getRemoteAddr());
        this.referer = text(request.getHeader("Referer"));
        this.queryString = text(request.getQueryString());
        this.template = text(request.getServletPath());
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    public String getGeneratedContent() {
        return generatedContent;
    }

    /** The message and detail of the root cause, with the template line when known. */
    public String getDiagnostics() {
        String detail = rootCause instanceof NeoException ? ((NeoException) rootCause).getDetail() : "";
        int line = new ExceptionInformation(rootCause).getLine();
        return rootCause.getMessage() + (detail.isEmpty() ? "" : " " + detail)
                + (line > 0 ? " The error occurred on line " + line + "." : "");
    }

    public String getMailto() {
        return mailto;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public String getBrowser() {
        return browser;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public String getHTTPReferer() {
        return referer;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getTemplate() {
        return template;
    }

    public Throwable getRootCause() {
        return rootCause;
    }
}
