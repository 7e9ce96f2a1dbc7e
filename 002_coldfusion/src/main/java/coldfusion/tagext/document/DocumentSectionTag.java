package coldfusion.tagext.document;

/** cfdocumentsection: a part of a document with its own header and footer. */
public class DocumentSectionTag extends DocumentTag {
    /**
     * Overrides without touching CFDOCUMENT, so a section neither replaces nor removes the
     * enclosing document's scope.
     */
    public int doStartTag() {
        onTagStart();
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() {
        onTagEnd();
        return EVAL_PAGE;
    }
}
