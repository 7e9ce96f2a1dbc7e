package coldfusion.filter;

import coldfusion.runtime.NeoException;

/** Submitted form fields failed their validation rules; errors lists them as HTML list items. */
public class FormValidationException extends NeoException {
    /**
     * HTML list items as given, e.g. "<li>Name is required.</li>", with no escaping here.
     */
    public String errors;

    public FormValidationException(String errors) {
        super("Form entries are incomplete or invalid.");
        this.errors = errors;
    }
}
