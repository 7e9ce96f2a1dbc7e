/*
 * Holds one page size and four margins, unchecked, for DocumentProperties to pass in left, right,
 * top, bottom order to the iText Document it creates.
 */
package coldfusion.document;

import com.lowagie.text.Rectangle;

/** The page size and margins (in points) of a document. */
public class DocumentPageLayout {
    /**
     * The rectangle is kept as given, not copied, so changing it later changes the layout.
     */
    private final Rectangle pageSize;
    private final float marginLeft;
    private final float marginRight;
    private final float marginTop;
    private final float marginBottom;

    public DocumentPageLayout(Rectangle pageSize, float marginLeft, float marginRight, float marginTop, float marginBottom) {
        this.pageSize = pageSize;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
    }

    public Rectangle getPageSize() {
        return pageSize;
    }

    public float getMarginLeft() {
        return marginLeft;
    }

    public float getMarginRight() {
        return marginRight;
    }

    public float getMarginTop() {
        return marginTop;
    }

    public float getMarginBottom() {
        return marginBottom;
    }
}
