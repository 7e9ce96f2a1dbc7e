/*
 * Renders a header or footer per page by running a named page function while its output is
 * captured. getContent writes the four page numbers into the CFDOCUMENT scope and calls the
 * function with the attributes map as its one argument. It answers what the function printed into
 * the pushed body.
 */
package coldfusion.document;

import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RuntimeServiceImpl;

import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.tagext.BodyContent;

import java.util.HashMap;
import java.util.Map;

/**
 * A header or footer evaluated at print time: for each page its function runs again with the
 * CFDOCUMENT page numbers set, and its output is the content.
 */
public class HeaderFooterContentProviderImpl implements HeaderFooterContentProvider {
    private final PageContext pageContext;
    private final String funcName;
    private final Map attributes;

    public HeaderFooterContentProviderImpl(PageContext pageContext, String funcName, Map attributes) {
        this.pageContext = pageContext;
        this.funcName = funcName;
        // A null map is replaced so the function always receives a map argument.
        this.attributes = attributes == null ? new HashMap() : attributes;
    }

    public String getContent(int currentPage, int totalPages, int currentSectionPage, int totalSectionPages) throws Throwable {
        FusionContext context = ((NeoPageContext) pageContext).getFusionContext();
        // Works only while the enclosing DocumentTag has put this scope in, between its doStartTag
        // and doEndTag; otherwise scope is null and the first put fails.
        DocumentScope scope = (DocumentScope) context.hiddenScope.get("CFDOCUMENT");
        scope.put("CURRENTPAGENUMBER", currentPage);
        scope.put("TOTALPAGECOUNT", totalPages);
        scope.put("CURRENTSECTIONPAGENUMBER", currentSectionPage);
        scope.put("TOTALSECTIONPAGECOUNT", totalSectionPages);
        CFPage page = (CFPage) pageContext.getPage();
        // Output goes to a pushed body; popBody in finally restores the writer even when the
        // function throws.
        BodyContent body = pageContext.pushBody();
        try {
            CFPage._invokeUDF(page._get(funcName), funcName, page, new Object[] { attributes });
            return body.getString();
        } finally {
            pageContext.popBody();
        }
    }

    public String getCharset() {
        return RuntimeServiceImpl.getDefaultCharset();
    }
}
