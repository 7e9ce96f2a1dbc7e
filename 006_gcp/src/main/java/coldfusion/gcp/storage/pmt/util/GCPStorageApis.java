package coldfusion.gcp.storage.pmt.util;

/** The storage calls the performance monitor records. */
public enum GCPStorageApis {
    /**
     * Constant names are reported as call names, so renaming one changes what the monitor shows.
     */
    createNotification, getNotification, listNotifications, deleteNotification
}
