/*
 * An application exception that carries a tag name and an attributes string in public fields.
 */
package coldfusion.tagext.validation;

import coldfusion.runtime.ApplicationException;

public class RequiredAttributesException extends ApplicationException {
    public String tag;
    public String attributes;

    public RequiredAttributesException(String tag, String attributes) {
        this.tag = tag;
        this.attributes = attributes;
    }
}
