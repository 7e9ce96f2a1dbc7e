package coldfusion.runtime;

/** A number of the page language held as a double. */
public final class CFDouble extends CFNumber {
    /**
     * intValue and longValue truncate toward zero, e.g. 2.9 gives 2.
     */
    public CFDouble(double value) {
        super(value);
    }
}
