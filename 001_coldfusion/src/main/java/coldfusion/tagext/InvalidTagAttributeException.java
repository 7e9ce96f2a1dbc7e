package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;

/** A tag attribute has a value the tag does not take. */
public class InvalidTagAttributeException extends ApplicationException {
    public String tag;
    public String attribute;
    public String value;

    public InvalidTagAttributeException(String tag, String attribute, Object value) {
        this.tag = tag;
        this.attribute = attribute;
        // String.valueOf turns a null value into the text "null".
        this.value = String.valueOf(value);
    }
}
