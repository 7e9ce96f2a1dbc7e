package coldfusion.cloud.gcp.firestore.pmt.util;

/** The Firestore calls the performance monitor records. */
public enum GCPFirestoreApis {
    /**
     * The constant names are the call names reported, through name(), to the monitor.
     */
    batch, collection, collectionGroup, document, getAll, listCollections, runTransaction
}
