/*
 * Builds Google credentials and a project id from a GCPCredential, all during construction; the
 * getters only return what was stored. The key JSON file, when a path is given, is read through
 * SandboxFileGuard. It is then parsed, with a fallback to application default credentials, inside
 * a privileged block when a security manager is installed. The project id is resolved last,
 * because the service account's own id takes priority over the one supplied.
 */
package coldfusion.gcp;

import coldfusion.cloud.gcp.GCPCredential;
import coldfusion.gcp.storage.exception.CFStorageException;
import coldfusion.gcp.storage.util.Validator;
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

    /**
     * Get GCP project id
     *
     * @return
     */
    public String getProjectId() {
        return projectId;
    }

    /**
     * Get GCP credential JSON file path
     *
     * @return
     */
    public String getCredentialJSONFilePath() {
        return credentialJSONFilePath;
    }

    /**
     * Get GCP credential object
     *
     * @return
     */
    public GoogleCredentials getGcpCredentials() {
        return gcpCredentials;
    }

    private void populateCredentials(GCPCredential credential) {
        // With a null credential every field stays null, including the credentials object.
        if (credential == null) {
            return;
        }
        projectId = credential.getProjectId();
        credentialJSONFilePath = credential.getCredentialJSONFilePath();

        byte[] credentialBytes = null;
        if (!Validator.isNullOrEmpty(credentialJSONFilePath)) {
            try {
                // The file is read before any privileged block is entered, so only parsing and the
                // default-credential lookup run with elevated rights.
                credentialBytes = SandboxFileGuard.readAsCaller(credentialJSONFilePath);
            } catch (IOException ioe) {
                throw new CFStorageException(ioe.getMessage(), ioe);
            }
        }
        if (System.getSecurityManager() == null) {
            _populateCredentials(credentialBytes);
        } else {
            // The anonymous PrivilegedAction can only capture an effectively final local, hence
            // this copy of the bytes.
            final byte[] bytes = credentialBytes;
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    GCPCredentialValidator.this._populateCredentials(bytes);
                    return null;
                }
            });
        }
    }

    private void _populateCredentials(byte[] credentialBytes) {
        if (credentialBytes != null) {
            try {
                gcpCredentials = GoogleCredentials.fromStream(new ByteArrayInputStream(credentialBytes));
            } catch (IOException ioe) {
                throw new CFStorageException(ioe.getMessage(), ioe);
            }
        }
        // Reached with null only when no path was given, since a failed parse throws instead of
        // leaving the field null.
        if (gcpCredentials == null) {
            try {
                gcpCredentials = GoogleCredentials.getApplicationDefault();
            } catch (IOException ioe) {
                throw new CFStorageException(ioe.getMessage(), ioe);
            }
        }
        // This overwrites the id taken from the credential, but
        // extractProjectIDFromGoogleCredentials reads the old field value first and uses it as a
        // fallback.
        projectId = extractProjectIDFromGoogleCredentials(gcpCredentials);
    }

    private String extractProjectIDFromGoogleCredentials(GoogleCredentials googleCredentials) {
        // Resolution order: a service account carrying project "p1" yields "p1". Otherwise the id
        // supplied in the GCPCredential is used, and if that is null or empty, ServiceOptions'
        // default project id.
        String projectId = "";
        if (googleCredentials instanceof ServiceAccountCredentials) {
            projectId = ((ServiceAccountCredentials) googleCredentials).getProjectId();
        }
        if (Validator.isNullOrEmpty(projectId)) {
            projectId = this.projectId;
        }
        if (Validator.isNullOrEmpty(projectId)) {
            projectId = ServiceOptions.getDefaultProjectId();
        }
        return projectId;
    }
}
