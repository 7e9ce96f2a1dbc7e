package coldfusion.server;

/**
 * Request debugging: which debug options are on (a bit mask), whether robust exception
 * information is shown, and each request thread's debugger.
 */
public class DebuggingService {
    private final ThreadLocal<Debugger> debugger = ThreadLocal.withInitial(Debugger::new);
    private volatile boolean enabled;
    private volatile boolean robustEnabled;
    private volatile int options;

    public boolean isRobustEnabled() {
        return robustEnabled;
    }

    /** True when debugging is on with the given option. */
    public boolean check(int option) {
        return enabled && (options & option) != 0;
    }

    public Debugger getDebugger() {
        return debugger.get();
    }
}
