package coldfusion.cloud.gcp.firestore.config;

import com.google.cloud.firestore.FirestoreOptions;

/** How a Firestore client connects: to Google, or to an emulator at host:port. */
public class FirestoreConfig {
    private final String emulatorHost;

    /** emulatorHost null connects as the library's settings say (FIRESTORE_EMULATOR_HOST included). */
    public FirestoreConfig(String emulatorHost) {
        this.emulatorHost = emulatorHost;
    }

    /** A new options builder for a client; the caller sets its project and credentials. */
    public FirestoreOptions.Builder getFirestoreOptions() {
        // A new builder on each call, so one client's settings never carry over to another.
        FirestoreOptions.Builder builder = FirestoreOptions.newBuilder();
        // Only a given host is set, so null leaves the library's own emulator detection in place.
        if (emulatorHost != null) builder.setEmulatorHost(emulatorHost);
        return builder;
    }
}
