package coldfusion.runtime;

/** A number of the page language held as a long. */
public final class CFLong extends CFNumber {
    /**
     * intValue keeps only the low 32 bits, e.g. 2^32 + 5 gives 5.
     */
    public CFLong(long value) {
        super(value);
    }
}
