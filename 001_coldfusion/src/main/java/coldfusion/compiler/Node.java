package coldfusion.compiler;

import java.util.List;

/**
 * A node of a parsed template. Stand-in for the page compiler's tree: the template's tags, with
 * their attributes, and the text between them, each with its lines.
 */
public interface Node {
    /**
     * Null for the root.
     */
    Node getParent();

    /**
     * Children in source order.
     */
    List<Node> getChildren();

    int getBeginLine();

    int getEndLine();

    /** The absolute path of the template the node comes from. */
    String getSourcePath();
}
