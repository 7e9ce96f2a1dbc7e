package coldfusion.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Properties;

/**
 * A service whose settings live in one file of the runtime's lib directory (a Java properties XML
 * file named after its module, such as neo-runtime.xml), read each time it starts.
 */
public abstract class ServiceBase implements Service {
    /** This server's id among the nodes that share a central config server. */
    public static final int serverId = new SecureRandom().nextInt(Integer.MAX_VALUE);

    public static final String STARTED = "STARTED";
    public static final String STOPPED = "STOPPED";

    private final String settingsFile;
    /**
     * Replaced whole on each start and never changed in place, so a reader sees one complete set.
     */
    protected volatile Properties settings = new Properties();
    private volatile String state = STOPPED;

    protected ServiceBase(String settingsFile) {
        this.settingsFile = settingsFile;
    }

    /** Reads the settings file, when there is one, and runs. */
    public void start() throws ServiceException {
        Properties read = new Properties();
        File file = new File(ServiceFactory.getRuntimeService().getLibDir(), settingsFile);
        // When there is no file, the settings are empty and the service still starts.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                read.loadFromXML(in);
            } catch (IOException e) {
                // On a read failure, the previous settings and state stay as they were.
                throw new ServiceException(file + " cannot be read", e);
            }
        }
        settings = read;
        state = STARTED;
    }

    public void stop() {
        state = STOPPED;
    }

    /** STARTED or STOPPED. */
    public String getState() {
        return state;
    }

    /** The setting of that name in the settings file, or null. */
    public String getSetting(String name) {
        return settings.getProperty(name);
    }
}
