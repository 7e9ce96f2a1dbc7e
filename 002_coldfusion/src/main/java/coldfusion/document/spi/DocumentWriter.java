package coldfusion.document.spi;

import java.awt.Graphics2D;

/** Draws a document's content. */
public interface DocumentWriter {
    /** A graphics context over the current page, page-sized, for the renderer to paint on. */
    Graphics2D createGraphics();
}
