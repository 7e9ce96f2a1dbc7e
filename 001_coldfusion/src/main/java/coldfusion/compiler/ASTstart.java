package coldfusion.compiler;

/** The root of a parsed template. Part of the stand-in for the page compiler's parser. */
public class ASTstart extends SimpleNode {
    public ASTstart(String sourcePath) {
        super(null, sourcePath, 1);
    }

    /** Hands the whole template to the visitor. */
    public Object accept(JJTreeVisitor visitor) throws Exception {
        // The visitor gets the root with null data. Children are visited only if the visitor walks
        // them.
        return visitor.visit(this, null);
    }
}
