/*
 * Fails only on an absent field; any present value, even a blank string, passes.
 */
package coldfusion.cloud.validator;

/** The field is required. */
public enum NotNullValidator implements Validator {
    INSTANCE;

    public void validate(String field, Object value) {
        if (value == null) throw new FieldValidationFailedException("The field " + field + " is required.");
    }
}
