package coldfusion.runtime;

import java.math.BigDecimal;
import java.math.BigInteger;

/** Conversions between the page language's values and Java types. */
public final class Cast {
    private Cast() {
    }

    /** A value as text: strings as they are, whole numbers without a fraction, booleans as true/false. */
    public static String _String(Object value) {
        // null is the empty string.
        if (value == null) return "";
        if (value instanceof String) return (String) value;
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // Infinity and NaN have no BigDecimal form, so they keep Java's text.
            if (Double.isInfinite(d) || Double.isNaN(d)) return value.toString();
            // Going through toString keeps the shortest decimal form: 1.0 gives 1, 2.50 gives 2.5,
            // and 1e20 gives 100000000000000000000 rather than exponent form.
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof BigDecimal) return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        return value.toString();
    }

    /** Truth of a value: booleans, numbers (non-zero is true), and the texts yes/no/true/false or a number. */
    public static boolean _boolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        // NaN is not 0, so it counts as true.
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        if (value instanceof String || value instanceof Character) {
            // Surrounding whitespace is ignored: " yes " is true, "0.0" false, "-2" true.
            String s = value.toString().trim();
            if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true")) return true;
            if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false")) return false;
            try {
                return Double.parseDouble(s) != 0;
            } catch (NumberFormatException e) {
                throw new BooleanStringConversionException(value.toString());
            }
        }
        // null is not false: it throws, reported with type "null".
        throw new BooleanConversionException(value == null ? "null" : value.getClass().getName());
    }

    /** A value as an int: whole numbers, and texts and booleans that give one. */
    public static int _int(Object value) {
        double d;
        if (value instanceof Number) d = ((Number) value).doubleValue();
        else if (value instanceof Boolean) d = (Boolean) value ? 1 : 0;
        else {
            try {
                d = Double.parseDouble(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                throw new NumberConversionException(String.valueOf(value));
            }
        }
        // Only whole values in int range: 3.0 gives 3, while 3.5, 2147483648 and NaN throw. The
        // text "1e3" gives 1000.
        if (d != Math.rint(d) || d > Integer.MAX_VALUE || d < Integer.MIN_VALUE) {
            throw new NumberConversionException(String.valueOf(value));
        }
        return (int) d;
    }

    /** A value of the page language (a boxed number or boolean of it too) as an instance of a number, boolean or string type. */
    public static Object _cast(Object value, Class<?> type) {
        if (type.isInstance(value)) return value;
        // A null value throws here and for every number type; only String gives "" for it. Boolean
        // goes through the text, so the number 0 becomes "0" and is false.
        if (type == Boolean.class) return _boolean(value.toString());
        if (type == String.class) return _String(value);
        BigDecimal number;
        try {
            // Parsed from text so no double rounding enters: "0.1" becomes exactly 0.1.
            number = new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new NumberConversionException(String.valueOf(value));
        }
        // The exact conversions throw ArithmeticException, not NumberConversionException, for a
        // fraction or out-of-range value: "1.5" to Integer fails.
        if (type == Integer.class) return number.intValueExact();
        if (type == Long.class) return number.longValueExact();
        if (type == Double.class) return number.doubleValue();
        if (type == BigInteger.class) return number.toBigIntegerExact();
        if (type == BigDecimal.class) return number;
        // Other target types are refused even when the text is a number.
        throw new NumberConversionException(String.valueOf(value));
    }

    public static class NumberConversionException extends ExpressionException {
        public String value;

        public NumberConversionException(String value) {
            this.value = value;
        }
    }

    public static class BooleanConversionException extends ExpressionException {
        public String type;

        public BooleanConversionException(String type) {
            this.type = type;
        }
    }

    public static class BooleanStringConversionException extends ExpressionException {
        public String value;

        public BooleanStringConversionException(String value) {
            this.value = value;
        }
    }
}
