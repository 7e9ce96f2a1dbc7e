package coldfusion.tagext;

/** A tag that is used only inside another tag, of the type it names. */
public abstract class ChildTag extends GenericTag {
    /**
     * The tag type this tag must be nested inside.
     */
    protected final Class requiredAncestor;

    protected ChildTag(Class requiredAncestor) {
        this.requiredAncestor = requiredAncestor;
    }
}
