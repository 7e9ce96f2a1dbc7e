package coldfusion.jsp;

import jakarta.servlet.ServletResponse;
import jakarta.servlet.ServletResponseWrapper;

/** The response of an included page, wrapping the including page's response. */
public class JspWriterIncludeResponse extends ServletResponseWrapper {
    /**
     * Calls not overridden pass through to the including page's response.
     */
    public JspWriterIncludeResponse(ServletResponse response) {
        super(response);
    }
}
