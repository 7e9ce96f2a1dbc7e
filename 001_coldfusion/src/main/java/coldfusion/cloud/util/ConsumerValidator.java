package coldfusion.cloud.util;

import coldfusion.cloud.validator.Validator;

import java.util.List;
import java.util.function.BiConsumer;

/** How one configuration field is checked, then applied to the object being configured. */
public class ConsumerValidator<T> {
    private final BiConsumer<T, Object> setter;
    private final List<? extends Validator> validators;

    public ConsumerValidator(BiConsumer<T, Object> setter, List<? extends Validator> validators) {
        this.setter = setter;
        this.validators = validators;
    }

    /** Runs the checks on value (null when absent), then, for a present value, the setter. */
    void apply(T target, String field, Object value) {
        // Every check runs even for an absent value, which is how NotNullValidator rejects a
        // missing field.
        for (Validator v : validators) v.validate(field, value);
        // An absent field leaves the target's current value unchanged.
        if (value != null) setter.accept(target, value);
    }
}
