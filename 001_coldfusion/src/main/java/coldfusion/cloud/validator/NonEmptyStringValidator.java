package coldfusion.cloud.validator;

/** When given, the field is a string that is not blank. */
public enum NonEmptyStringValidator implements Validator {
    INSTANCE;

    public void validate(String field, Object value) {
        // Null passes; pair this with NotNullValidator to require the field. A number fails.
        if (value != null && (!(value instanceof String) || ((String) value).isBlank())) {
            throw new FieldValidationFailedException("The field " + field + " must be a non-empty string.");
        }
    }
}
