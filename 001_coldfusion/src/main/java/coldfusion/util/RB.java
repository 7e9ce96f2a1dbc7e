package coldfusion.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message look-up. Each package keeps its texts in a <code>messages.properties</code> bundle beside
 * its classes; a text with arguments is formatted with {@link MessageFormat}.
 */
public final class RB {
    private RB() {
    }

    /** Returns the raw text for key from the bundle of anchor's package, or the key when there is none. */
    public static String getString(Class anchor, String key) {
        try {
            return ResourceBundle.getBundle(anchor.getPackage().getName() + ".messages").getString(key);
        } catch (MissingResourceException e) {
            // A missing bundle or a missing key gives back the key itself instead of throwing.
            return key;
        }
    }

    public static String getString(Class anchor, String key, Object... args) {
        // The key fallback is formatted too. A single quote starts quoted text: write '' for an
        // apostrophe, since "it's {0}" prints "its {0}".
        return MessageFormat.format(getString(anchor, key), args);
    }
}
