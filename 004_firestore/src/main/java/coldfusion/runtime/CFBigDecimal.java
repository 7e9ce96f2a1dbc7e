package coldfusion.runtime;

/** A number of the page language held as a BigDecimal. */
public final class CFBigDecimal extends CFNumber {
    /**
     * doubleValue and longValue may lose precision or digits of the value.
     */
    public CFBigDecimal(java.math.BigDecimal value) {
        super(value);
    }
}
