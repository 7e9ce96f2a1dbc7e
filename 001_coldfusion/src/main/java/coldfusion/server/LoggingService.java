/*
 * Hands out one shared Logger per name.
 */
package coldfusion.server;

import coldfusion.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The runtime's logs by name. */
public class LoggingService extends ServiceBase {
    public LoggingService() {
        super("neo-logging.xml");
    }

    private final Map<String, Logger> loggers = new ConcurrentHashMap<>();

    public Logger getLogger(String name) {
        // computeIfAbsent creates a name's logger at most once, so concurrent first calls share
        // one instance.
        return loggers.computeIfAbsent(name, Logger::new);
    }
}
