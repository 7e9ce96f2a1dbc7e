package coldfusion.cloud.util;

import coldfusion.cloud.validator.FieldValidationFailedException;

import java.util.Map;

/** Configures an object from a struct of values, field by field. */
public enum ValidatorFiller {
    INSTANCE;

    /**
     * Applies each field of consumers, in the map's order, with the value of the same key in values
     * (keys ignore case); a key no field has fails with FieldValidationFailedException.
     */
    public <T> void fillObject(T target, Map values, ConsumerMap<T> consumers) {
        // Every key is checked before any field is applied, so an unknown key leaves the target
        // untouched.
        for (Object key : values.keySet()) {
            if (consumers.keySet().stream().noneMatch(field -> field.equalsIgnoreCase(String.valueOf(key)))) {
                throw new FieldValidationFailedException("The field " + key + " is not known.");
            }
        }
        for (Map.Entry<String, ConsumerValidator<T>> field : consumers.entrySet()) {
            Object value = null;
            for (Object key : values.keySet()) {
                // If values holds keys that differ only by case, the last one iterated wins.
                if (field.getKey().equalsIgnoreCase(String.valueOf(key))) value = values.get(key);
            }
            // A field with no value gets null, so its validators decide whether that is allowed.
            field.getValue().apply(target, field.getKey(), value);
        }
    }
}
