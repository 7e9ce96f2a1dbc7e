package coldfusion.log;

import java.util.logging.Level;

/** One of the runtime's named logs, written through java.util.logging under the same name. */
public class Logger {
    private final java.util.logging.Logger log;

    public Logger(String name) {
        // Loggers of the same name share one java.util.logging logger.
        log = java.util.logging.Logger.getLogger(name);
    }

    public void error(Object message) {
        write(Level.SEVERE, message, null);
    }

    public void error(String message, Throwable t) {
        write(Level.SEVERE, message, t);
    }

    public void warn(Object message) {
        write(Level.WARNING, message, null);
    }

    public void warn(String message, Throwable t) {
        write(Level.WARNING, message, t);
    }

    public void info(Object message) {
        write(Level.INFO, message, null);
    }

    public void debug(Object message) {
        write(Level.FINE, message, null);
    }

    /** A Throwable given as the message is logged with its stack trace. */
    private void write(Level level, Object message, Throwable t) {
        // A Throwable given as t wins over a Throwable message; either way the text logged is the
        // message's toString.
        if (t == null && message instanceof Throwable) t = (Throwable) message;
        // A null message logs as the text "null".
        log.log(level, String.valueOf(message), t);
    }
}
