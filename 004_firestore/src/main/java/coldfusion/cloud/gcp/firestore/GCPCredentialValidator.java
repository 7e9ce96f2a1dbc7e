/*
 * Turns a GCPCredential into Google credentials and a project ID for building a Firestore client.
 * The constructor does all the work, and the getters only return what it stored. It reads the
 * optional JSON key file, then parses it or falls back to application default credentials, and
 * finally settles the project ID. The parsing step runs inside a privileged block when a security
 * manager is installed. A null credential leaves all three fields null.
 */
package coldfusion.cloud.gcp.firestore;

import coldfusion.cloud.gcp.GCPCredential;
import coldfusion.cloud.gcp.firestore.exception.GCPFirestoreException;
import coldfusion.cloud.gcp.firestore.impl.FirestoreClientImpl;
import coldfusion.util.RB;
import coldfusion.vfs.SandboxFileGuard;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.ServiceOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class GCPCredentialValidator {
    private String projectId;
    private String credentialJSONFilePath;

    private GoogleCredentials gcpCredentials;

    public GCPCredentialValidator(GCPCredential credential) {
        populateCredentials(credential);
    }

    public String getProjectId(){
        return this.projectId;
    }

    public String getCredentialJSONFilePath(){
        return this.credentialJSONFilePath;
    }

    public GoogleCredentials getGcpCredentials(){
        return this.gcpCredentials;
    }

    private void populateCredentials(GCPCredential credential) {
        if(credential == null) return;
        // projectId is stored before the privileged step so extractProjectIDFromGoogleCredentials
        // can fall back to it when the key file carries no project ID.
        this.projectId = credential.getProjectId();
        this.credentialJSONFilePath = credential.getCredentialJSONFilePath();
        final byte credentialBytes[];
        if (!isNullOrEmpty(credentialJSONFilePath)) {
            try {
                // The file is read here, outside doPrivileged, so the read runs under the caller's
                // access-control context; only the parsing below runs privileged.
                credentialBytes = SandboxFileGuard.readAsCaller(credentialJSONFilePath);
            } catch (IOException ioe) {
                throw new GCPFirestoreException(ioe.getMessage(),ioe);
            }
        } else {
            // No path means no bytes, which makes _populateCredentials use application default
            // credentials.
            credentialBytes = null;
        }
        if (System.getSecurityManager() == null) {
            _populateCredentials(credentialBytes);
        } else {
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    _populateCredentials(credentialBytes);
                    return null;
                }
            });
        }
    }
    private void _populateCredentials(byte credentialBytes[]) {

        if (credentialBytes != null) {
            try {
                gcpCredentials = GoogleCredentials.fromStream(new ByteArrayInputStream(credentialBytes));
            } catch(IOException ioe){
                throw new GCPFirestoreException(ioe.getMessage(),ioe);
            }
        }

        // Still null only when no key bytes were given; an IOException from the default lookup is
        // wrapped in GCPFirestoreException.
        if(gcpCredentials == null){
            try {
                gcpCredentials = GoogleCredentials.getApplicationDefault();
            } catch(IOException ioe){
                throw new GCPFirestoreException(ioe.getMessage(),ioe);
            }
        }

        projectId = extractProjectIDFromGoogleCredentials(gcpCredentials);

    }

    /**
     * Resolves the project ID in priority order: the service account key's own ID, then the ID
     * from the GCPCredential, then ServiceOptions.getDefaultProjectId(). Whitespace-only counts as
     * empty, and when all three are empty a PROJECT_ID_NULL error is thrown. For example, a key
     * with project "a" and a credential with "b" yields "a".
     */
    private String extractProjectIDFromGoogleCredentials(GoogleCredentials googleCredentials) {
        String projectId = "";
        if (googleCredentials instanceof ServiceAccountCredentials) {
            projectId = ((ServiceAccountCredentials)googleCredentials).getProjectId();
        }

        if (isNullOrEmpty(projectId)) {
            projectId = this.projectId;
        }

        if (isNullOrEmpty(projectId)) {
            projectId = ServiceOptions.getDefaultProjectId();
        }

        if (isNullOrEmpty(projectId)) {
            throw new GCPFirestoreException(RB.getString(FirestoreClientImpl.class, "PROJECT_ID_NULL"));
        }

        return projectId;
    }

    private boolean isNullOrEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }
}
