package coldfusion.runtime;

/** Page output that can be switched on and off, and discarded. */
public interface CFOutput {
    void cfoutput(boolean on);

    /** Discards the page output buffered so far. */
    void clearAll();

    /** Discards the headers set on the response so far. */
    void clearHeaderBuffers();
}
