/*
 * Holds the four named loggers the runtime writes to, created once when the class loads; the class
 * cannot be instantiated.
 */
package coldfusion.log;

/** The runtime's logs. */
public final class CFLogs {
    public static final Logger APPLICATION_LOG = new Logger("coldfusion.application");
    public static final Logger SERVER_LOG = new Logger("coldfusion.server");
    public static final Logger SECURITY_LOG = new Logger("coldfusion.security");
    public static final Logger AUDIT_LOG = new Logger("coldfusion.audit");

    private CFLogs() {
    }
}
