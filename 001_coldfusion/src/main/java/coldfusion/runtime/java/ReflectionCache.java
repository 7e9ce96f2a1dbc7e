/*
 * Shares one ObjectHandler per class, so each class's members are looked up through a single
 * cached handler.
 */
package coldfusion.runtime.java;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One ObjectHandler per class, made on first use. */
public final class ReflectionCache {
    private static final Map<Class, Introspectable> handlers = new ConcurrentHashMap<>();

    private ReflectionCache() {
    }

    public static Introspectable get(Class clazz) {
        // computeIfAbsent on a ConcurrentHashMap builds the handler at most once per class, even
        // when threads race.
        return handlers.computeIfAbsent(clazz, ObjectHandler::new);
    }
}
