/*
 * Static helpers for checking page field values. isNullOrEmpty treats only null and "" as empty,
 * so " " counts as present. getBooleanProperty rethrows a Cast failure as
 * FieldValidationFailedException.
 */
package coldfusion.gcp.storage.util;

import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;

public final class Validator {
    private Validator() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** The value's truth (yes/no, true/false, numbers); FieldValidationFailedException naming the field otherwise. */
    public static boolean getBooleanProperty(Object value, String name) {
        try {
            return Cast._boolean(value);
        } catch (ExpressionException e) {
            // The original ExpressionException is kept as the cause.
            throw new FieldValidationFailedException("The field " + name + " must be a boolean.", e);
        }
    }
}
