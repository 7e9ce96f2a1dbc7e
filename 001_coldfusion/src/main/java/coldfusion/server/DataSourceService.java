package coldfusion.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Data sources, with the results of cached queries by their SQL and parameters. */
public class DataSourceService extends ServiceBase {
    /**
     * Concurrent map, because requests fill and read it while purgeQueryCache may clear it.
     */
    private final Map<String, Object> queryCache = new ConcurrentHashMap<>();

    public DataSourceService() {
        super("neo-datasource.xml");
    }

    /**
     * The live map, not a copy: what callers put or remove changes the cache itself.
     */
    public Map<String, Object> getQueryCache() {
        return queryCache;
    }

    /** Drops every cached query result; notifyCentralConfig is false when the change comes from the central config server. */
    public void purgeQueryCache(boolean notifyCentralConfig) {
        queryCache.clear();
    }
}
