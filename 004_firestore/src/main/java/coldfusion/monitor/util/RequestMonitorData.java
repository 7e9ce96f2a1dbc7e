package coldfusion.monitor.util;

/** What the request monitor records of the request a thread runs; carried to the threads working for it. */
public class RequestMonitorData {
    /**
     * Per thread: a worker thread must set it itself, as CallBackExecutor does, and clear it
     * afterwards.
     */
    private static final ThreadLocal<RequestMonitorData> current = new ThreadLocal<>();

    public static RequestMonitorData getCurrent() {
        return current.get();
    }

    public static void setCurrent(RequestMonitorData data) {
        current.set(data);
    }
}
