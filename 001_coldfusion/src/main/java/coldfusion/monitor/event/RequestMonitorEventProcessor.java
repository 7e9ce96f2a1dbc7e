package coldfusion.monitor.event;

import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.server.ServiceFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Reports the start and end of monitored function calls to the monitoring log. */
public final class RequestMonitorEventProcessor {
    private static final Logger log = Logger.getLogger("coldfusion.monitor");

    private RequestMonitorEventProcessor() {
    }

    public static void onError(Throwable t, String url) {
        // FINE level, so nothing shows unless the coldfusion.monitor logger is set to FINE or
        // lower.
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

    /**
     * Reports the start of a monitored cloud call while monitoring is on (setting enabled of
     * neo-monitoring.xml): its attributes with the api, or null when monitoring is off.
     */
    public static TagAttributeList onCallStart(String api, TagAttributeList attributes) {
        // Any setting other than "true" in any case, or no setting, means off.
        if (!Boolean.parseBoolean(ServiceFactory.getMonitoringService().getSetting("enabled"))) return null;
        // The api comes first in the reported attributes; an attribute also named api replaces its
        // value but keeps that first position.
        TagAttributeList started = new TagAttributeList("api", api);
        // attributes must not be null while monitoring is on.
        attributes.getTagAttributes().forEach(started::addTagAttribute);
        onFunctionStart(api, started, true);
        return started;
    }

    /** The outcome of a call: its HTTP-like method (when given) and status. */
    public static Map<String, String> callResponse(String method, String status) {
        Map<String, String> response = new HashMap<>();
        // A null method is left out rather than stored.
        if (method != null) response.put("method", method);
        response.put("status", status);
        return response;
    }

    /** Reports the end of a call onCallStart started; started null means monitoring was off. */
    public static void onCallEnd(String api, TagAttributeList started, Map<String, String> response) {
        // No event is logged for a call started while monitoring was off, even if it is on by now.
        if (started == null) return;
        // started is changed in place; a response key it already has gets the response's value.
        response.forEach(started::addTagAttribute);
        onFunctionEnd(api, null, started.getTagAttributes(), true);
    }
}
