package coldfusion.document.spi;

/** The header or footer of a document's pages, filled in for each page. */
public interface HeaderFooterContentProvider {
    /**
     * Called for each page with its overall and section numbers; it throws whatever the content
     * code throws.
     */
    String getContent(int currentPage, int totalPages, int currentSectionPage, int totalSectionPages) throws Throwable;

    String getCharset();
}
