/*
 * Builds the Google credentials and project ID that Pub/Sub calls use, from a configured
 * credential. The constructor reads the optional JSON key file, parses it, or falls back to
 * application default credentials. It then settles the project ID and narrows supported credential
 * types to the Pub/Sub scopes. Parsing runs inside a privileged block when a security manager is
 * installed. Callers read the results through the getters.
 */
package coldfusion.cloud.gcp.pubsub.auth;

import coldfusion.cloud.gcp.GCPCredential;
import coldfusion.cloud.gcp.pubsub.PubSubConstants;
import coldfusion.cloud.gcp.pubsub.exception.PubSubException;
import coldfusion.cloud.gcp.pubsub.impl.PubSubClientImpl;
import coldfusion.cloud.gcp.pubsub.utils.PubSubServiceUtils;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.util.RB;
import coldfusion.vfs.SandboxFileGuard;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.IdentityPoolCredentials;
import com.google.auth.oauth2.ImpersonatedCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.ServiceOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class PubSubCredentialValidator {

    private String projectId;
    private String credentialJSONFilePath;
    private GoogleCredentials gcpCredentials;
    private static final Logger logger = CFLogs.SERVER_LOG;

    public PubSubCredentialValidator(GCPCredential credential) {
        populateCredentials(credential);
    }

    public String getProjectId() {
        return projectId;
    }

    public String getCredentialJSONFilePath() {
        return credentialJSONFilePath;
    }

    public GoogleCredentials getGcpCredentials() {
        return gcpCredentials;
    }

    /**
     * A null credential returns at once, so every getter then returns null.
     */
    private void populateCredentials(GCPCredential credential) {
        if(credential == null)
            return;

        // This configured project ID must be stored before parsing, because the extraction step
        // falls back to this field when the key file carries no project.
        projectId = credential.getProjectId();
        credentialJSONFilePath = credential.getCredentialJSONFilePath();
        byte[] credentialBytes = null;
        // With no file path, credentialBytes stays null and the parsing step uses application
        // default credentials instead.
        if(!PubSubServiceUtils.isNullOrEmpty(credentialJSONFilePath))
        {
            try {
                credentialBytes = SandboxFileGuard.readAsCaller(credentialJSONFilePath);
            } catch (IOException ioe) {
                // I/O failures are logged and rethrown as PubSubException, so the constructor
                // fails rather than yielding a half-built validator.
                logger.error(ioe.getMessage(), ioe);
                throw new PubSubException(ioe.getMessage(), ioe);
            }
        }

        if (System.getSecurityManager() == null) {
            _populateCredentials(credentialBytes);
        }
        else
        {
            // Under a security manager the credential loading runs with this code's own privileges
            final byte[] bytes = credentialBytes;
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    _populateCredentials(bytes);
                    return null;
                }
            });
        }
    }

    private void _populateCredentials(byte[] credentialBytes){
        if(credentialBytes != null)
        {
            try {
                // Bytes that parse successfully take precedence, so application default
                // credentials are consulted only when no key file was given.
                gcpCredentials = GoogleCredentials.fromStream(new ByteArrayInputStream(credentialBytes));
            } catch (IOException ioe) {
                logger.error(ioe.getMessage(), ioe);
                throw new PubSubException(ioe.getMessage(), ioe);
            }
        }

        if (gcpCredentials == null) {
            try {
                gcpCredentials = GoogleCredentials.getApplicationDefault();
            } catch (IOException ioe) {
                throw new PubSubException(ioe.getMessage(), ioe);
            }
        }

        // The project ID is resolved before scoping, so a parsing or default failure surfaces
        // first.
        projectId = extractProjectIDFromGoogleCredentials(gcpCredentials);

        if(gcpCredentials != null)
        {
            // createScoped returns a new credential, so each result is reassigned. Credential
            // types other than these three keep whatever scopes they already had.
            if(gcpCredentials instanceof ServiceAccountCredentials)
                gcpCredentials = ((ServiceAccountCredentials)gcpCredentials).createScoped(PubSubConstants.GCP_PUBSUB_SCOPES);

            if(gcpCredentials instanceof ImpersonatedCredentials)
                gcpCredentials = ((ImpersonatedCredentials)gcpCredentials).createScoped(PubSubConstants.GCP_PUBSUB_SCOPES);

            if(gcpCredentials instanceof IdentityPoolCredentials)
                gcpCredentials = ((IdentityPoolCredentials)gcpCredentials).createScoped(PubSubConstants.GCP_PUBSUB_SCOPES);
        }
    }

    /**
     * The project ID is resolved in order of precedence. The service account key's own project
     * wins, then the configured ID, then the environment default from ServiceOptions. For example,
     * a key with no project plus a configured ID of "p1" yields "p1".
     */
    private String extractProjectIDFromGoogleCredentials(GoogleCredentials googleCredentials){

        String projectId = "";
        if(googleCredentials instanceof ServiceAccountCredentials)
            projectId = ((ServiceAccountCredentials)googleCredentials).getProjectId();

        if(PubSubServiceUtils.isNullOrEmpty(projectId))
            projectId = this.projectId;

        if(PubSubServiceUtils.isNullOrEmpty(projectId))
            projectId = ServiceOptions.getDefaultProjectId();

        // When all three sources are null or empty, construction fails with a localized error.
        if(PubSubServiceUtils.isNullOrEmpty(projectId))
            throw new PubSubException(RB.getString(PubSubClientImpl.class, "PROJECTID_NULL_EMPTY"));

        return projectId;
    }
}
