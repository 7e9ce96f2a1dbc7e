package coldfusion.server;

import com.lowagie.text.FontFactory;

/** Document output: the fonts documents may use are those of the system's font directories. */
public class DocumentService extends ServiceBase {
    public DocumentService() {
        super("neo-document.xml");
    }

    private boolean fontsRegistered;

    /** Returns once the system fonts are registered, registering them on first use. */
    public synchronized void waitForFontInitialization() {
        // The method is synchronized, so concurrent first calls register the fonts only once. If
        // registration throws, the flag stays false and the next call tries again.
        if (!fontsRegistered) {
            FontFactory.registerDirectories();
            fontsRegistered = true;
        }
    }
}
