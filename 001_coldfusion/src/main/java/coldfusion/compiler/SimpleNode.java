/*
 * Links each node to its parent at construction, so the tree grows as nodes are made. The end line
 * starts equal to the begin line and is widened later through setEndLine.
 */
package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;

/** The parts every node of the tree has. Part of the stand-in for the page compiler's parser. */
public class SimpleNode implements Node {
    private final SimpleNode parent;
    private final List<Node> children = new ArrayList<>();
    private final String sourcePath;
    private final int beginLine;
    private int endLine;

    public SimpleNode(SimpleNode parent, String sourcePath, int beginLine) {
        this.parent = parent;
        this.sourcePath = sourcePath;
        this.beginLine = beginLine;
        this.endLine = beginLine;
        // Callers need not attach nodes themselves; a node made without a parent, such as the
        // root, stays unattached.
        if (parent != null) parent.children.add(this);
    }

    public Node getParent() {
        return parent;
    }

    public List<Node> getChildren() {
        // This is the live list, so changes to it change the tree.
        return children;
    }

    public int getBeginLine() {
        return beginLine;
    }

    public int getEndLine() {
        return endLine;
    }

    void setEndLine(int endLine) {
        this.endLine = endLine;
    }

    public String getSourcePath() {
        return sourcePath;
    }
}
