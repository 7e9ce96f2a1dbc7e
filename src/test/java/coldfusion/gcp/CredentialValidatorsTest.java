package coldfusion.gcp;

import coldfusion.cloud.gcp.GCPCredential;
import coldfusion.cloud.gcp.firestore.exception.GCPFirestoreException;
import coldfusion.cloud.gcp.pubsub.PubSubConstants;
import coldfusion.cloud.gcp.pubsub.auth.PubSubCredentialValidator;
import coldfusion.cloud.gcp.pubsub.exception.PubSubException;
import coldfusion.gcp.storage.exception.CFStorageException;
import com.google.auth.oauth2.ServiceAccountCredentials;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class CredentialValidatorsTest {
    @TempDir
    Path dir;

    @AfterEach
    void environmentProject() {
        System.clearProperty("GOOGLE_CLOUD_PROJECT");
    }

    @Test
    void storageAndPubSubReadTheServiceAccountKey() throws Exception {
        GCPCredential credential = new GCPCredential("given-project", ServiceAccountKey.write(dir, "key-project").toString());
        GCPCredentialValidator storage = new GCPCredentialValidator(credential);
        assertEquals("key-project", storage.getProjectId());
        assertInstanceOf(ServiceAccountCredentials.class, storage.getGcpCredentials());

        coldfusion.cloud.gcp.firestore.GCPCredentialValidator firestore = new coldfusion.cloud.gcp.firestore.GCPCredentialValidator(credential);
        assertEquals("key-project", firestore.getProjectId());
        assertInstanceOf(ServiceAccountCredentials.class, firestore.getGcpCredentials());

        PubSubCredentialValidator pubsub = new PubSubCredentialValidator(credential);
        assertEquals("key-project", pubsub.getProjectId());
        assertEquals(java.util.Set.copyOf(PubSubConstants.GCP_PUBSUB_SCOPES), java.util.Set.copyOf(((ServiceAccountCredentials) pubsub.getGcpCredentials()).getScopes()));
    }

    @Test
    void projectIdOrderAndErrors() throws Exception {
        GCPCredential noKeyProject = new GCPCredential("given-project", ServiceAccountKey.write(dir, null).toString());
        assertEquals("given-project", new GCPCredentialValidator(noKeyProject).getProjectId());
        assertEquals("given-project", new PubSubCredentialValidator(noKeyProject).getProjectId());
        GCPCredential noProject = new GCPCredential(null, ServiceAccountKey.write(dir, null).toString());
        assertEquals("env-project", new GCPCredentialValidator(noProject).getProjectId());
        System.setProperty("GOOGLE_CLOUD_PROJECT", " ");
        assertEquals("No project id was found: give one in the credential or the service-account key.",
                assertThrows(PubSubException.class, () -> new PubSubCredentialValidator(noProject)).getMessage());
        assertEquals("No project id was found: give one in the credential or the service-account key.", assertThrows(GCPFirestoreException.class,
                () -> new coldfusion.cloud.gcp.firestore.GCPCredentialValidator(noProject)).getMessage());

        GCPCredential missing = new GCPCredential("p", dir.resolve("missing.json").toString());
        assertThrows(CFStorageException.class, () -> new GCPCredentialValidator(missing));
        assertThrows(PubSubException.class, () -> new PubSubCredentialValidator(missing));
        assertThrows(GCPFirestoreException.class, () -> new coldfusion.cloud.gcp.firestore.GCPCredentialValidator(missing));
        assertNull(new GCPCredentialValidator(null).getProjectId());
    }
}
