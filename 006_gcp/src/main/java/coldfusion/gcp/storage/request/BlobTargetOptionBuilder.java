/*
 * Collects Storage.BlobTargetOption values in call order and returns them as an array for a write
 * call. The boolean setters add their option only when passed true. The key, KMS key name and
 * project setters add one option on every call.
 */
package coldfusion.gcp.storage.request;

import com.google.cloud.storage.Storage;

import java.security.Key;
import java.util.ArrayList;
import java.util.List;

/** Collects the options of a blob written as a target, as the library's BlobTargetOptions. */
public class BlobTargetOptionBuilder {
    private final List<Storage.BlobTargetOption> options = new ArrayList<>();

    public void setDetectContentType(boolean on) {
        // false adds nothing and does not remove an option added earlier, so
        // setDetectContentType(true) followed by setDetectContentType(false) leaves the option in
        // place.
        if (on) options.add(Storage.BlobTargetOption.detectContentType());
    }

    public void setDisableGzipContent(boolean on) {
        if (on) options.add(Storage.BlobTargetOption.disableGzipContent());
    }

    public void setDoesNotExist(boolean on) {
        if (on) options.add(Storage.BlobTargetOption.doesNotExist());
    }

    public void setEncryptionKey(String key) {
        options.add(Storage.BlobTargetOption.encryptionKey(key));
    }

    public void setEncryptionKey(Key key) {
        options.add(Storage.BlobTargetOption.encryptionKey(key));
    }

    public void setKmsKeyName(String name) {
        options.add(Storage.BlobTargetOption.kmsKeyName(name));
    }

    public void setUserProject(String project) {
        options.add(Storage.BlobTargetOption.userProject(project));
    }

    public Storage.BlobTargetOption[] getBlobTargetOption() {
        return options.toArray(new Storage.BlobTargetOption[0]);
    }
}
