/*
 * Turns loosely typed configuration values into the String, Integer, Long, List and Map types that
 * field setters need. Most type mismatches surface as FieldValidationFailedException;
 * getIntegerProperty leaves conversion and failure to Cast._int, and getStringListProperty lets a
 * ClassCastException through.
 */
package coldfusion.cloud.util;

import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.Cast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads configuration values as the types fields need. */
public enum FieldTypecastUtil {
    /**
     * The only instance; the enum keeps no state, so it can be shared across threads.
     */
    INSTANCE;

    /** A simple value as text; other values fail. */
    public String getStringProperty(Object value) {
        // Only these three simple types are converted; a struct, a list or null falls through and
        // fails, with the message naming the simple class name or "null".
        if (value instanceof String || value instanceof Number || value instanceof Boolean) return Cast._String(value);
        throw new FieldValidationFailedException("A string was expected, not " + typeName(value) + ".");
    }

    public Integer getIntegerProperty(Object value) {
        // This method adds no check of its own, so any failure comes from Cast._int and not as
        // FieldValidationFailedException.
        return Cast._int(value);
    }

    public Long getLongProperty(Object value) {
        // A number is narrowed with longValue, so 3.9 becomes 3.
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            // Text is trimmed before parsing, so " 42 " reads as 42; a value that is not simple
            // fails earlier, inside getStringProperty, with that method's message.
            return Long.parseLong(getStringProperty(value).trim());
        } catch (NumberFormatException e) {
            throw new FieldValidationFailedException("A whole number was expected, not " + value + ".", e);
        }
    }

    /** A list (or array) value; other values fail. */
    @SuppressWarnings("unchecked")
    public <E> List<E> getListProperty(Object value) {
        // The caller's list is returned as it is, not copied.
        if (value instanceof List) return (List<E>) value;
        // Arrays.asList gives a fixed-size view backed by the array; a primitive array such as
        // int[] is not an Object[] and fails.
        if (value instanceof Object[]) return (List<E>) Arrays.asList((Object[]) value);
        throw new FieldValidationFailedException("A list was expected, not " + typeName(value) + ".");
    }

    /** A list of strings; ClassCastException when an element is not a string. */
    public List<String> getStringListProperty(Object value) {
        List<String> strings = new ArrayList<>();
        // Null elements pass the cast and are kept as null.
        for (Object element : getListProperty(value)) strings.add((String) element);
        return strings;
    }

    public Map getMapProperty(Object value) {
        // The caller's map is returned as it is, not copied.
        if (value instanceof Map) return (Map) value;
        throw new FieldValidationFailedException("A struct was expected, not " + typeName(value) + ".");
    }

    /** A struct with its keys as strings. */
    public Map<String, Object> getStringObjectMapProperty(Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Keys become text through String.valueOf, so key 1 becomes "1" and a null key becomes
        // "null"; if 1 and "1" are both present, the later one in the source order wins.
        for (Object e : getMapProperty(value).entrySet()) map.put(String.valueOf(((Map.Entry) e).getKey()), ((Map.Entry) e).getValue());
        return map;
    }

    private static String typeName(Object value) {
        return value == null ? "null" : value.getClass().getSimpleName();
    }
}
