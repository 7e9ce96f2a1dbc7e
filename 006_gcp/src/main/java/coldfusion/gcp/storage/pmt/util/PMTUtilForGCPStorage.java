package coldfusion.gcp.storage.pmt.util;

import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.monitor.event.RequestMonitorEventProcessor;

import java.util.Map;

/** Reports storage calls to the request monitor while monitoring is on (setting enabled of neo-monitoring.xml). */
public final class PMTUtilForGCPStorage {
    private PMTUtilForGCPStorage() {
    }

    /** The call's monitoring attributes, or null when monitoring is off. */
    public static TagAttributeList startGCPStorageMonitoring(GCPStorageApis api, TagAttributeList attributes) {
        // api.name() is the constant as written, e.g. createNotification.
        return RequestMonitorEventProcessor.onCallStart(api.name(), attributes);
    }

    /**
     * Builds the response map that endGCPStorageMonitoring takes.
     */
    public static Map<String, String> getMonitoringResponseMap(String method, String status) {
        return RequestMonitorEventProcessor.callResponse(method, status);
    }

    /** Reports the end of a call that was started with monitoring on; started null means it was off. */
    public static void endGCPStorageMonitoring(GCPStorageApis api, TagAttributeList started, Map<String, String> response) {
        // Pass the exact value startGCPStorageMonitoring returned, null included.
        RequestMonitorEventProcessor.onCallEnd(api.name(), started, response);
    }
}
