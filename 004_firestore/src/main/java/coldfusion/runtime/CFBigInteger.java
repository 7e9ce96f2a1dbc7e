package coldfusion.runtime;

/** A number of the page language held as a BigInteger. */
public final class CFBigInteger extends CFNumber {
    /**
     * intValue and longValue keep only the low-order bits of large values.
     */
    public CFBigInteger(java.math.BigInteger value) {
        super(value);
    }
}
