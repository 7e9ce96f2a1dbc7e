package coldfusion.server;

/**
 * Request debugging: whether it is on and which debug options (a bit mask), whether robust
 * exception information is shown (settings enabled, options, robustEnabled of neo-debug.xml), and
 * each request thread's debugger.
 */
public class DebuggingService extends ServiceBase {
    public DebuggingService() {
        super("neo-debug.xml");
    }

    /**
     * Each thread gets its own Debugger, and it is never removed here, so the thread keeps it for
     * its whole life.
     */
    private final ThreadLocal<Debugger> debugger = ThreadLocal.withInitial(Debugger::new);

    public boolean isRobustEnabled() {
        return Boolean.parseBoolean(settings.getProperty("robustEnabled"));
    }

    /** True when debugging is on with the given option. */
    public boolean check(int option) {
        // Settings are read on every call, so a restart applies at once. Example: options "5"
        // passes option 4 or 1 but not 2. A missing options setting reads as 0, which is always
        // false.
        return Boolean.parseBoolean(settings.getProperty("enabled"))
                && (Integer.parseInt(settings.getProperty("options", "0")) & option) != 0;
    }

    public Debugger getDebugger() {
        return debugger.get();
    }
}
