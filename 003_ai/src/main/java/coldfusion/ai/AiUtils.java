package coldfusion.ai;

import coldfusion.runtime.CaseSensitiveStruct;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

public final class AiUtils {
    private AiUtils() {
    }

    /** The struct's value as text, or null when the key is absent. */
    public static String getStringValue(Struct struct, String key) {
        Object value = struct.get(key);
        // Only a null from the struct gives null; any other value goes through the runtime's
        // conversion to text.
        return value == null ? null : Cast._String(value);
    }

    /** The text for key from this package's messages, with the arguments in its {0}, {1} ... */
    public static String getLocalizedMessage(String key, Object... args) {
        return RB.getString(AiUtils.class, key, args);
    }

    /** A struct with the entries of a case-sensitive struct (or the value itself when it is not one). */
    public static Object normalizeToStruct(Object value) {
        // Anything but a case-sensitive struct, null included, comes back as it is.
        if (!(value instanceof CaseSensitiveStruct)) return value;
        // A new plain Struct, so the result is never the same object as the argument.
        Struct struct = new Struct();
        struct.putAll((CaseSensitiveStruct) value);
        return struct;
    }
}
