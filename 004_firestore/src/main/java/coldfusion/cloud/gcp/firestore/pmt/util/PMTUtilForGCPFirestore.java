package coldfusion.cloud.gcp.firestore.pmt.util;

import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.server.ServiceFactory;

import java.util.HashMap;
import java.util.Map;

/** Reports Firestore calls to the request monitor while monitoring is on (setting enabled of neo-monitoring.xml). */
public final class PMTUtilForGCPFirestore {
    private PMTUtilForGCPFirestore() {
    }

    /** The call's monitoring attributes, or null when monitoring is off. */
    public static TagAttributeList startGCPStorageMonitoring(GCPFirestoreApis api, TagAttributeList attributes) {
        if (!Boolean.parseBoolean(ServiceFactory.getMonitoringService().getSetting("enabled"))) return null;
        TagAttributeList started = new TagAttributeList("api", api.name());
        attributes.getTagAttributes().forEach(started::addTagAttribute);
        RequestMonitorEventProcessor.onFunctionStart(api.name(), started, true);
        return started;
    }

    public static Map<String, String> getMonitoringResponseMap(String status) {
        return getMonitoringResponseMap(null, status);
    }

    public static Map<String, String> getMonitoringResponseMap(String method, String status) {
        Map<String, String> response = new HashMap<>();
        if (method != null) response.put("method", method);
        response.put("status", status);
        return response;
    }

    /** Reports the end of a call that was started with monitoring on; started null means it was off. */
    public static void endGCPStorageMonitoring(GCPFirestoreApis api, TagAttributeList started, Map<String, String> response) {
        if (started == null) return;
        response.forEach(started::addTagAttribute);
        RequestMonitorEventProcessor.onFunctionEnd(api.name(), null, started.getTagAttributes(), true);
    }
}
