package coldfusion.cloud.gcp;

/** The Google Cloud credential a page gives a client: a service-account key file and a project. */
public class GCPCredential {
    private final String projectId;
    private final String credentialJSONFilePath;

    /**
     * Both values are kept as given; nothing here checks them or reads the key file.
     */
    public GCPCredential(String projectId, String credentialJSONFilePath) {
        this.projectId = projectId;
        this.credentialJSONFilePath = credentialJSONFilePath;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getCredentialJSONFilePath() {
        return credentialJSONFilePath;
    }
}
