package coldfusion.gcp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;

/** A service-account key file with a fresh RSA key and a made-up project, as the tests' credential. */
public final class ServiceAccountKey {
    private ServiceAccountKey() {
    }

    /** projectId null leaves project_id out of the file. */
    public static Path write(Path dir, String projectId) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String pem = "-----BEGIN PRIVATE KEY-----\\n"
                + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\\n-----END PRIVATE KEY-----\\n";
        String json = "{\"type\":\"service_account\"," + (projectId == null ? "" : "\"project_id\":\"" + projectId + "\",")
                + "\"private_key_id\":\"k1\",\"private_key\":\"" + pem + "\","
                + "\"client_email\":\"tester@" + (projectId == null ? "x" : projectId) + ".iam.gserviceaccount.test\","
                + "\"client_id\":\"1\",\"token_uri\":\"http://127.0.0.1:1/token\"}";
        return Files.writeString(Files.createTempFile(dir, "sa", ".json"), json);
    }
}
