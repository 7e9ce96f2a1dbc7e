package coldfusion.compiler;

/**
 * Text between tags, with its #expression# parts; script blocks are kept as text too. Part of the
 * stand-in for the page compiler's parser.
 */
public class ASTtext extends SimpleNode {
    private final String text;

    public ASTtext(SimpleNode parent, String sourcePath, int beginLine, int endLine, String text) {
        super(parent, sourcePath, beginLine);
        // The end line is the line of the text's last character.
        setEndLine(endLine);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
