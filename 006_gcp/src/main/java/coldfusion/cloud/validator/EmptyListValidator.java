package coldfusion.cloud.validator;

import java.util.List;

/** When given, the field is a list with at least one element. */
public class EmptyListValidator implements Validator {
    private final String field;

    public EmptyListValidator(String field) {
        this.field = field;
    }

    public void validate(String name, Object value) {
        // Null and non-list values pass; && binds tighter than ||, so each test pairs its type
        // check with its own emptiness check.
        if (value instanceof List && ((List<?>) value).isEmpty() || value instanceof Object[] && ((Object[]) value).length == 0) {
            // The message names the constructor's field, not the name argument.
            throw new FieldValidationFailedException("The field " + field + " must not be an empty list.");
        }
    }
}
