package coldfusion.util;

import coldfusion.filter.FusionContext;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Application-scoped key/value registry backed by shared
 * {@link ConcurrentHashMap} partitions.
 *
 * <p><strong>Design:</strong> operations resolve the active application via
 * {@link FusionContext#getCurrent()}, mapping each distinct
 * {@link FusionContext#getApplicationPath()} (or, when no application path is
 * set, the directory of the current page path) to its own
 * {@link ConcurrentHashMap}. No {@link ThreadLocal} is used.</p>
 * <p>
 * <strong>Threading:</strong> single-value operations ({@link #put},
 * {@link #get}, {@link #containsKey}, {@link #remove}) are backed by
 * {@link ConcurrentHashMap} and are safe under concurrent access.
 * </p>
 * <p>
 * <strong>Callers:</strong> state is partitioned by application, so keys only
 * need to be unique within one application.
 * </p>
 *
 * @param <K> key type
 * @param <V> value type
 */
public class ApplicationScopedRegistry<K, V> {

    /** Partition key when there is no {@link FusionContext} or application path. */
    private static final Object NO_APPLICATION_PARTITION = new Object();

    /**
     * Keys are either application path strings, page directory strings, or the sentinel object, so
     * a path string never collides with the sentinel.
     */
    private final Map<Object, Map<K, V>> partitions = new ConcurrentHashMap<>();

    /**
     * Resolves the current application partition from the active
     * {@link FusionContext}.
     *
     * @return application path, page directory, or
     *         {@link #NO_APPLICATION_PARTITION} when neither is available
     */
    private static Object currentPartitionKey() {
        FusionContext ctx = FusionContext.getCurrent();
        if (ctx == null) {
            return NO_APPLICATION_PARTITION;
        }
        String applicationPath = ctx.getApplicationPath();
        // An empty application path is treated like a missing one, so it never becomes its own
        // partition key.
        if (applicationPath != null && !applicationPath.isEmpty()) {
            return applicationPath;
        }
        // Without an application path, partition by the directory of the current page.
        String pagePath = ctx.getPagePath();
        if (pagePath != null && !pagePath.isEmpty()) {
            // A page path with no parent directory, such as a bare file name, yields null and
            // falls through to the shared no-application partition.
            String dir = new File(pagePath).getParent();
            if (dir != null) {
                return dir;
            }
        }
        return NO_APPLICATION_PARTITION;
    }

    /**
     * Returns the partition map for the current application, or null if none
     * exists yet. Every read accessor goes through this.
     */
    private Map<K, V> currentPartition() {
        // Reads do not create a partition, so a lookup in an application that never stored
        // anything leaves the partition map unchanged.
        return partitions.get(currentPartitionKey());
    }

    /**
     * Stores {@code key}/{@code value} in the current application's partition,
     * creating the partition if needed.
     *
     * @return the previous value for {@code key}, or null if absent
     */
    public V put(K key, V value) {
        AtomicReference<V> previous = new AtomicReference<>();
        // The partition is created and written inside compute so a concurrent remove or clear
        // cannot drop it between lookup and put; the lambda only captures the old value through
        // the AtomicReference.
        partitions.compute(currentPartitionKey(), (k, existing) -> {
            Map<K, V> partition = existing != null ? existing : new ConcurrentHashMap<>();
            previous.set(partition.put(key, value));
            return partition;
        });
        return previous.get();
    }

    /**
     * Returns the value for {@code key} in the current application, or null.
     */
    public V get(K key) {
        Map<K, V> partition = currentPartition();
        return partition == null ? null : partition.get(key);
    }

    /**
     * Returns true if the current application has a value for {@code key}.
     */
    public boolean containsKey(K key) {
        Map<K, V> partition = currentPartition();
        return partition != null && partition.containsKey(key);
    }

    /**
     * Removes {@code key} from the current application's partition and deletes
     * the partition if it becomes empty.
     *
     * @return the removed value, or null if absent
     */
    public V remove(K key) {
        AtomicReference<V> previous = new AtomicReference<>();
        // Removing under computeIfPresent keeps the emptiness check and the unmapping atomic with
        // respect to a concurrent put into the same partition.
        partitions.computeIfPresent(currentPartitionKey(), (k, partition) -> {
            previous.set(partition.remove(key));
            // An empty partition is unmapped so partitionCount reflects only applications that
            // hold entries.
            return partition.isEmpty() ? null : partition; // null removes the mapping
        });
        return previous.get();
    }

    /**
     * Returns an immutable snapshot of keys in the current application.
     */
    public Set<K> keySet() {
        Map<K, V> partition = currentPartition();
        // The copy detaches the result from later writes; Set.copyOf rejects null elements, which
        // ConcurrentHashMap keys never are.
        return partition == null ? Collections.emptySet() : Set.copyOf(partition.keySet());
    }

    /**
     * Returns the number of entries in the current application.
     */
    public int size() {
        Map<K, V> partition = currentPartition();
        return partition == null ? 0 : partition.size();
    }

    /**
     * Returns true if the current application has no entries.
     */
    public boolean isEmpty() {
        Map<K, V> partition = currentPartition();
        return partition == null || partition.isEmpty();
    }

    /**
     * Clears the current application's partition. Other applications are not
     * touched.
     */
    public void clear() {
        // Returning null drops the whole partition rather than leaving an empty map behind, so a
        // later put starts a fresh one.
        partitions.computeIfPresent(currentPartitionKey(), (k, partition) -> {
            partition.clear();
            return null; // remove now-empty partition
        });
    }

    /**
     * Returns the number of live application partitions.
     */
    int partitionCount() {
        return partitions.size();
    }
}
