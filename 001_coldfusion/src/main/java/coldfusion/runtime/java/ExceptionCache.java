package coldfusion.runtime.java;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** The last exception each Java object (or, for static calls, null) threw to a page. */
public final class ExceptionCache {
    private static final Map<Object, Throwable> last = Collections.synchronizedMap(new WeakHashMap<>());

    private ExceptionCache() {
    }

    public static void push(Object target, Throwable t) {
        last.put(target, t);
    }
}
