package coldfusion.ai;

import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;

public final class AiUtils {
    private AiUtils() {
    }

    /** The struct's value as text, or null when the key is absent. */
    public static String getStringValue(Struct struct, String key) {
        Object value = struct.get(key);
        return value == null ? null : Cast._String(value);
    }
}
