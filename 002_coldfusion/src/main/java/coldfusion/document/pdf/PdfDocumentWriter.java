/*
 * Wraps an iText PdfWriter so a renderer can paint AWT graphics straight onto the current page's
 * content.
 */
package coldfusion.document.pdf;

import coldfusion.document.spi.DocumentWriter;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;

/** Draws on a PDF's pages through its writer, mapping AWT fonts with the font mapper. */
public class PdfDocumentWriter implements DocumentWriter {
    private final PdfWriter pdfWriter;
    private final FontMapper fontMapper;

    public PdfDocumentWriter(PdfWriter pdfWriter, FontMapper fontMapper) {
        this.pdfWriter = pdfWriter;
        // A null mapper falls back to iText's DefaultFontMapper.
        this.fontMapper = fontMapper == null ? new DefaultFontMapper() : fontMapper;
    }

    public Graphics2D createGraphics() {
        // Sized to the writer's page in points, so drawing covers the whole page, margins
        // included.
        Rectangle page = pdfWriter.getPageSize();
        return pdfWriter.getDirectContent().createGraphics(page.getWidth(), page.getHeight(), fontMapper);
    }
}
