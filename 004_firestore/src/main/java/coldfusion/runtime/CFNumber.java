package coldfusion.runtime;

/** A number of the page language, held in the Java type its subclass names. */
public abstract class CFNumber extends Number {
    /**
     * Every conversion delegates to this value, so the subclass's type decides rounding and
     * overflow.
     */
    private final Number value;

    protected CFNumber(Number value) {
        this.value = value;
    }

    public int intValue() {
        return value.intValue();
    }

    public long longValue() {
        return value.longValue();
    }

    public float floatValue() {
        return value.floatValue();
    }

    public double doubleValue() {
        return value.doubleValue();
    }

    /**
     * The held value's own text, e.g. 1.50 for a BigDecimal of 1.50.
     */
    public String toString() {
        return value.toString();
    }
}
