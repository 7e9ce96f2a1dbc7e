package coldfusion.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded cache that computes missing values with {@link #fetch} and drops the least recently
 * used entry once it holds more than its size. Exceptions from fetch reach the caller unchanged.
 */
public abstract class LruCache {
    private final Map<Object, Object> entries;

    public LruCache(final int maxEntries) {
        // Access order (true) means each get moves its entry to the end. Example: with size 2, get
        // A, B, A and then C, and B is dropped.
        entries = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                return size() > maxEntries;
            }
        };
    }

    protected abstract Object fetch(Object key);

    public synchronized Object get(Object key) {
        Object value = entries.get(key);
        // A null result from fetch is stored but looks missing, so it is fetched again on the next
        // call.
        if (value == null) {
            value = fetch(key);
            entries.put(key, value);
        }
        return value;
    }
}
