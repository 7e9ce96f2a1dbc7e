package coldfusion.cloud.util;

import coldfusion.cloud.validator.Validator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BiConsumer;

/** The configuration fields of a type of object, in the order they are applied. */
public class ConsumerMap<T> extends LinkedHashMap<String, coldfusion.cloud.util.ConsumerValidator<T>> {
    /**
     * LinkedHashMap is serializable, so this map is too.
     */
    private static final long serialVersionUID = 1L;

    /** A field handler of this map's object type, for maps that define their fields as subclasses. */
    public class ConsumerValidator extends coldfusion.cloud.util.ConsumerValidator<T> {
        /**
         * An inner class: each instance belongs to an enclosing map and is made as map.new
         * ConsumerValidator(...).
         */
        public ConsumerValidator(BiConsumer<T, Object> setter, List<? extends Validator> validators) {
            super(setter, validators);
        }
    }
}
