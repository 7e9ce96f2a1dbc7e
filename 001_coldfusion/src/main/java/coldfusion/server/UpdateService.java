package coldfusion.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** The settings of server updates, kept in neo_updates.xml of the lib directory. */
public final class UpdateService {
    private static final UpdateService instance = new UpdateService();
    private final Properties settings = new Properties();

    private UpdateService() {
    }

    public static UpdateService getInstance() {
        return instance;
    }

    private File file() {
        return new File(ServiceFactory.getRuntimeService().getLibDir(), "neo_updates.xml");
    }

    /** The settings as stored in the file. */
    public synchronized Map getSettings() {
        // The file is read fresh on every call, whatever init last set. A missing file gives an
        // empty map.
        Properties read = new Properties();
        if (file().isFile()) {
            try (InputStream in = new FileInputStream(file())) {
                read.loadFromXML(in);
            } catch (IOException e) {
                throw new IllegalStateException(file() + " cannot be read", e);
            }
        }
        // Returns a copy: changing the map changes neither the file nor the stored settings.
        return new HashMap<>(read);
    }

    /**
     * Replaces the settings rather than merging into them. Properties rejects null keys and values
     * with a NullPointerException.
     */
    public synchronized void init(Map newSettings) {
        settings.clear();
        settings.putAll(newSettings);
    }

    /** Writes the settings to the file. They apply without a restart, so restart changes nothing here. */
    public synchronized void store(boolean restart) {
        // Writes what the last init set (nothing before any init), replacing the whole file.
        try (OutputStream out = new FileOutputStream(file())) {
            settings.storeToXML(out, "server update settings");
        } catch (IOException e) {
            throw new IllegalStateException(file() + " cannot be written", e);
        }
    }
}
