package coldfusion.runtime;

/** Page output that can be switched on and off, and discarded. */
public interface CFOutput {
    /** true enters an output block, turning output on; false leaves it, restoring the state from before. */
    void cfoutput(boolean on);

    /** Discards the page output buffered so far. */
    void clearAll();

    /** Discards the headers set on the response so far. */
    void clearHeaderBuffers();
}
