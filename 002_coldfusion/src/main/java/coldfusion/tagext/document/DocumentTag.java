package coldfusion.tagext.document;

import coldfusion.document.DocumentScope;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.tagext.GenericTag;

/**
 * cfdocument, as far as its items need it: it provides the CFDOCUMENT scope while its body runs
 * and takes the header and footer its items make.
 */
public class DocumentTag extends GenericTag {
    private HeaderFooterContentProvider headerContentProvider;
    private HeaderFooterContentProvider footerContentProvider;

    public int doStartTag() {
        onTagStart();
        // A fresh scope for each document; header and footer functions read the page numbers from
        // it.
        fContext.hiddenScope.put("CFDOCUMENT", new DocumentScope());
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() {
        // Removed before onTagEnd. Providers that run after this find no scope and fail.
        fContext.hiddenScope.remove("CFDOCUMENT");
        onTagEnd();
        return EVAL_PAGE;
    }

    public void setHeaderContentProvider(HeaderFooterContentProvider provider) {
        headerContentProvider = provider;
    }

    public void setFooterContentProvider(HeaderFooterContentProvider provider) {
        footerContentProvider = provider;
    }

    public HeaderFooterContentProvider getHeaderContentProvider() {
        return headerContentProvider;
    }

    public HeaderFooterContentProvider getFooterContentProvider() {
        return footerContentProvider;
    }
}
