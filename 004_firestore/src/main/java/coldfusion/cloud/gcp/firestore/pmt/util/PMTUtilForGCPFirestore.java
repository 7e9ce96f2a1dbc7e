package coldfusion.cloud.gcp.firestore.pmt.util;

import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.monitor.event.RequestMonitorEventProcessor;

import java.util.Map;

/** Reports Firestore calls to the request monitor while monitoring is on (setting enabled of neo-monitoring.xml). */
public final class PMTUtilForGCPFirestore {
    private PMTUtilForGCPFirestore() {
    }

    /** The call's monitoring attributes, or null when monitoring is off. */
    public static TagAttributeList startGCPStorageMonitoring(GCPFirestoreApis api, TagAttributeList attributes) {
        // The constant's name is the call name the monitor records.
        return RequestMonitorEventProcessor.onCallStart(api.name(), attributes);
    }

    public static Map<String, String> getMonitoringResponseMap(String status) {
        return getMonitoringResponseMap(null, status);
    }

    /**
     * method may be null, as the one-argument form passes it.
     */
    public static Map<String, String> getMonitoringResponseMap(String method, String status) {
        return RequestMonitorEventProcessor.callResponse(method, status);
    }

    /** Reports the end of a call that was started with monitoring on; started null means it was off. */
    public static void endGCPStorageMonitoring(GCPFirestoreApis api, TagAttributeList started, Map<String, String> response) {
        // Pass exactly what start returned, null included, so the end is reported to match its
        // start.
        RequestMonitorEventProcessor.onCallEnd(api.name(), started, response);
    }
}
