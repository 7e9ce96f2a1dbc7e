/*
 * An application error carrying the rejected item type in its public type field.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentItemInvalidType extends ApplicationException {
    public String type;

    public DocumentItemInvalidType(String type) {
        this.type = type;
    }
}
