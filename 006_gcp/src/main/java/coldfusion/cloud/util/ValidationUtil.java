/*
 * Rejects a null, empty or whitespace-only string, such as " ", by throwing
 * FieldValidationFailedException with the field's name.
 */
package coldfusion.cloud.util;

import coldfusion.cloud.validator.FieldValidationFailedException;

public final class ValidationUtil {
    private ValidationUtil() {
    }

    public static void validNonBlankString(String value, String name) {
        if (value == null || value.isBlank()) throw new FieldValidationFailedException("The field " + name + " must not be blank.");
    }
}
