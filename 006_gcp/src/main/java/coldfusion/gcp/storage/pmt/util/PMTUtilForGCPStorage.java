package coldfusion.gcp.storage.pmt.util;

import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.server.ServiceFactory;

import java.util.HashMap;
import java.util.Map;

/** Reports storage calls to the request monitor while monitoring is on (setting enabled of neo-monitoring.xml). */
public final class PMTUtilForGCPStorage {
    private PMTUtilForGCPStorage() {
    }

    /** The call's monitoring attributes, or null when monitoring is off. */
    public static TagAttributeList startGCPStorageMonitoring(GCPStorageApis api, TagAttributeList attributes) {
        if (!Boolean.parseBoolean(ServiceFactory.getMonitoringService().getSetting("enabled"))) return null;
        TagAttributeList started = new TagAttributeList("api", api.name());
        attributes.getTagAttributes().forEach(started::addTagAttribute);
        RequestMonitorEventProcessor.onFunctionStart(api.name(), started, true);
        return started;
    }

    public static Map<String, String> getMonitoringResponseMap(String method, String status) {
        Map<String, String> response = new HashMap<>();
        response.put("method", method);
        response.put("status", status);
        return response;
    }

    public static void endGCPStorageMonitoring(GCPStorageApis api, TagAttributeList started, Map<String, String> response) {
        response.forEach(started::addTagAttribute);
        RequestMonitorEventProcessor.onFunctionEnd(api.name(), null, started.getTagAttributes(), true);
    }
}
