package coldfusion.document.pdf;

/** How a PDF viewer shows the document: PdfWriter's viewer preference bits. */
public class PdfViewerPreferences {
    private final int preferences;

    public PdfViewerPreferences(int preferences) {
        // Stored as given; combine PdfWriter viewer constants with |.
        this.preferences = preferences;
    }

    public int getPreferences() {
        return preferences;
    }
}
