package coldfusion.compiler;

/** Walks a parsed template. Stand-in for the page compiler's tree visitor. */
public interface JJTreeVisitor {
    /**
     * Whatever this returns, accept returns.
     */
    Object visit(Node node, Object data) throws Exception;
}
