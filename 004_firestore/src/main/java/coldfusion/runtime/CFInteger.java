package coldfusion.runtime;

/** A number of the page language held as a int. */
public final class CFInteger extends CFNumber {
    /**
     * The Number conversions widen it to long or double exactly.
     */
    public CFInteger(int value) {
        super(value);
    }
}
