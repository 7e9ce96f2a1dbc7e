package coldfusion.tagext;

import java.security.BasicPermission;

/** Permission to use a tag, named after it. */
public class GenericTagPermission extends BasicPermission {
    public GenericTagPermission(String tagName) {
        // A BasicPermission name matches exactly, or through a trailing "*" wildcard.
        super(tagName);
    }
}
