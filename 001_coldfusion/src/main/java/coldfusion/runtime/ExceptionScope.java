/*
 * Fills an error page's variables from an exception. A CfErrorWrapper is first unwrapped to its
 * root cause, which supplies the type, message and detail. Only a wrapper adds the request fields,
 * such as diagnostics, template and query string.
 */
package coldfusion.runtime;

/** The ERROR variable of an error page: an exception's type, message and detail, and its request. */
public class ExceptionScope extends Struct {
    public ExceptionScope(Throwable ex) {
        Throwable root = ex instanceof CfErrorWrapper ? ((CfErrorWrapper) ex).getRootCause() : ex;
        // A CustomException reports the type the page gave it; any other exception reports its
        // Java class name.
        put("type", root instanceof CustomException ? ((CustomException) root).getType() : root.getClass().getName());
        put("message", root.getMessage() == null ? "" : root.getMessage());
        // Only NeoException subclasses carry a detail; every other exception gets an empty string.
        put("detail", root instanceof NeoException ? ((NeoException) root).getDetail() : "");
        put("rootCause", root);
        if (ex instanceof CfErrorWrapper) {
            CfErrorWrapper error = (CfErrorWrapper) ex;
            put("diagnostics", error.getDiagnostics());
            put("generatedContent", error.getGeneratedContent());
            put("mailTo", error.getMailto());
            put("dateTime", error.getDateTime());
            put("browser", error.getBrowser());
            put("remoteAddress", error.getRemoteAddress());
            put("HTTPReferer", error.getHTTPReferer());
            put("queryString", error.getQueryString());
            put("template", error.getTemplate());
        }
    }
}
