package coldfusion.document.spi;

import coldfusion.document.DocumentPageLayout;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;

/** The output settings of a document in one format; it owns the document being written. */
public abstract class DocumentProperties {
    protected Document document;

    protected DocumentProperties(DocumentPageLayout layout) {
        // The document takes its size and margins once, here.
        document = new Document(layout.getPageSize(), layout.getMarginLeft(), layout.getMarginRight(),
                layout.getMarginTop(), layout.getMarginBottom());
    }

    /** The name of the output format. */
    public abstract String getFormat();

    /** The writer that draws the document's pages; the document is opened on first use. */
    public abstract DocumentWriter getWriter() throws DocumentException;

    /** Finishes the document and writes the rest of the output. */
    public void close() {
        // The Document writes the rest of its output through its writers, and takes no content
        // afterwards.
        document.close();
    }
}
