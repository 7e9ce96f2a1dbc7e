package coldfusion.compiler;

import java.util.Map;
import java.util.TreeMap;

/**
 * A tag of the page language (<cf...>), with its attributes and, when it has a body, its content.
 * Part of the stand-in for the page compiler's parser.
 */
public class ASTcftag extends SimpleNode {
    private final String name;
    /**
     * Names ignore case: putting "NAME" after "name" replaces the value but keeps the first
     * spelling. Iteration follows sorted order, not source order.
     */
    private final Map<String, String> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public ASTcftag(SimpleNode parent, String sourcePath, int line, String name) {
        // Constructing the node adds it to its parent's children.
        super(parent, sourcePath, line);
        this.name = name.toLowerCase();
    }

    /** The tag's name in lower case, such as "cfoutput". */
    public String getName() {
        return name;
    }

    /** Attribute values by name (names ignore case). */
    public Map<String, String> getAttributes() {
        return attributes;
    }
}
