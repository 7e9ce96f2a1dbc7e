package coldfusion.cloud.util;

import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.Cast;

/** Reads configuration values as the types fields need. */
public enum FieldTypecastUtil {
    INSTANCE;

    /** A simple value as text; other values fail. */
    public String getStringProperty(Object value) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) return Cast._String(value);
        throw new FieldValidationFailedException("A string was expected, not " + (value == null ? "null" : value.getClass().getSimpleName()) + ".");
    }
}
