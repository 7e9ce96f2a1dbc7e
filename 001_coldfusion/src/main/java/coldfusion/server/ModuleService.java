package coldfusion.server;

import java.util.Map;

/**
 * A service of which this runtime keeps only the settings: those of its module's file, read
 * when it starts.
 */
public class ModuleService extends ServiceBase {
    public ModuleService(String settingsFile) {
        super(settingsFile);
    }

    public Map<Object, Object> getSettings() {
        // The live Properties of the last start. A restart replaces it rather than changing it, so
        // a reference held from before keeps the old values.
        return settings;
    }
}
