package coldfusion.cloud.validator;

/** One check of a configuration field's value. */
public interface Validator {
    /** Throws FieldValidationFailedException when value (null when the field is absent) fails. */
    void validate(String field, Object value);
}
