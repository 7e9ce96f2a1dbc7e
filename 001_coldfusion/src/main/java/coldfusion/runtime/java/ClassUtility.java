/*
 * Converts page values for Java reflection calls and back. UnWrap swaps JavaProxy arguments for
 * their objects, and ReInterpret converts each argument to its declared parameter type through
 * convert and toNumber. wrapCustom turns a char result into a string, and failed conversions throw
 * ParameterTypeException.
 */
package coldfusion.runtime.java;

import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;

import java.lang.reflect.Array;
import java.util.List;

/** Moves values between the page language and Java method calls. */
public final class ClassUtility {
    private ClassUtility() {
    }

    /** The arguments with proxies replaced by the Java objects they hold. */
    public static Object[] UnWrap(Class target, Object[] args) {
        // A copy, so the caller's argument array keeps its proxies.
        Object[] plain = args.clone();
        for (int i = 0; i < plain.length; i++) {
            if (plain[i] instanceof JavaProxy) plain[i] = ((JavaProxy) plain[i]).getObject();
        }
        return plain;
    }

    /** Each argument converted to its parameter's type; ExpressionException when one cannot be. */
    public static Object[] ReInterpret(Object[] args, Class[] types) {
        Object[] converted = new Object[args.length];
        // types needs at least as many entries as args; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i++) converted[i] = convert(args[i], types[i]);
        return converted;
    }

    /** A return value as pages see it: the language has no characters, only strings. */
    public static Object wrapCustom(Object result) {
        return result instanceof Character ? result.toString() : result;
    }

    static Class boxed(Class type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == boolean.class) return Boolean.class;
        if (type == char.class) return Character.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        // Only void is left at this point, and it maps to Void.
        return Void.class;
    }

    private static Object convert(Object value, Class type) {
        Class target = boxed(type);
        if (value == null) {
            // null can fill any reference parameter but no primitive one.
            if (type.isPrimitive()) throw new ParameterTypeException(null, type);
            return null;
        }
        // The boxed target lets an Integer pass unchanged to an int parameter.
        if (target.isInstance(value)) return value;
        if (target == String.class && (value instanceof Number || value instanceof Boolean || value instanceof Character)) {
            return Cast._String(value);
        }
        if (target == Boolean.class) return Cast._boolean(value);
        // Only a one-character text becomes a char; longer text reaches the final throw.
        if (target == Character.class && value.toString().length() == 1) return value.toString().charAt(0);
        if (Number.class.isAssignableFrom(target) || target == Number.class) return toNumber(value, target);
        // Lists become arrays element by element through convert, so nested lists fill
        // multi-dimensional arrays. For example, [1, "2"] for int[] gives {1, 2}.
        if (type.isArray() && value instanceof List) {
            List list = (List) value;
            Object array = Array.newInstance(type.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) Array.set(array, i, convert(list.get(i), type.getComponentType()));
            return array;
        }
        throw new ParameterTypeException(value, type);
    }

    /** Numbers, numeric strings and booleans to a number type; whole types take whole values only. */
    private static Object toNumber(Object value, Class target) {
        double d;
        if (value instanceof Number) d = ((Number) value).doubleValue();
        else if (value instanceof Boolean) d = (Boolean) value ? 1 : 0;
        else {
            try {
                // Strings are trimmed first, so " 42 " reads as 42.
                d = Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                throw new ParameterTypeException(value, target);
            }
        }
        if (target == Double.class || target == Number.class) return d;
        if (target == Float.class) return (float) d;
        // Whole-number types reject fractions: "3.0" gives int 3 and "3.5" throws, while a double
        // target keeps 3.5.
        if (d != Math.rint(d)) throw new ParameterTypeException(value, target);
        // Range is not checked here: (int) and (long) clamp at their limits. (short) and (byte)
        // narrow through int, so 70000 as a short becomes 4464.
        if (target == Long.class) return (long) d;
        if (target == Short.class) return (short) d;
        if (target == Byte.class) return (byte) d;
        if (target == Integer.class) return (int) d;
        // Other Number types, such as BigDecimal, end here.
        throw new ParameterTypeException(value, target);
    }

    public static class ParameterTypeException extends ExpressionException {
        public String value;
        public String type;

        ParameterTypeException(Object value, Class type) {
            // Both are kept as strings for the bundle message's {value} and {type}; a null value
            // shows as "null".
            this.value = String.valueOf(value);
            this.type = type.getName();
        }
    }
}
