/*
 * Sums named counters in memory; a name never updated reads as zero.
 */
package coldfusion.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Counters of what the server has done, by name. */
public class MetricsService extends ServiceBase {
    public MetricsService() {
        super("neo-metric.xml");
    }

    private final Map<String, Long> metrics = new ConcurrentHashMap<>();

    public void updateMetric(String name, long amount) {
        // merge adds atomically, so updateMetric("x", 3) then updateMetric("x", 2) leaves 5 under
        // "x".
        metrics.merge(name, amount, Long::sum);
    }

    public long getMetric(String name) {
        return metrics.getOrDefault(name, 0L);
    }
}
