package coldfusion.rds;

import jakarta.servlet.http.HttpServletRequest;

/** A remote-development request: its ordered meta strings, the "meta" parameters in the order sent. */
public class RdsRequest {
    private final HttpServletRequest request;
    private final String[] meta;

    public RdsRequest(HttpServletRequest request) {
        this.request = request;
        String[] values = request.getParameterValues("meta");
        // With no meta parameters every index reads null.
        this.meta = values == null ? new String[0] : values;
    }

    public HttpServletRequest getHttpServletRequest() {
        return request;
    }

    /** The meta string at index, or null when the request has fewer. */
    public String getMetaString(int index) {
        // Only indexes past the end give null; a negative index throws
        // ArrayIndexOutOfBoundsException.
        return index < meta.length ? meta[index] : null;
    }
}
