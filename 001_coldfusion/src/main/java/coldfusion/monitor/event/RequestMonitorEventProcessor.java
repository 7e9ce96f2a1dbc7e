package coldfusion.monitor.event;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Reports the start and end of monitored function calls to the monitoring log. */
public final class RequestMonitorEventProcessor {
    private static final Logger log = Logger.getLogger("coldfusion.monitor");

    private RequestMonitorEventProcessor() {
    }

    public static void onError(Throwable t, String url) {
        log.log(Level.FINE, "error in request " + url, t);
    }

    public static void onError(Throwable t) {
        onError(t, null);
    }

    public static void onFunctionStart(String name, Object owner, boolean external) {
        log.log(Level.FINE, "function start: {0}", name);
    }

    public static void onFunctionEnd(String name, Object owner, Map<String, Object> attributes, boolean external) {
        log.log(Level.FINE, "function end: {0} {1}", new Object[] { name, attributes });
    }
}
