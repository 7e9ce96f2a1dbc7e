/*
 * Collects Storage.BlobWriteOption values in call order and returns them as an array for an
 * upload. The flag setters go through add, so each contributes its option only when true. The
 * encryption key, KMS key name, ACL and user project setters add one option per call, so calling
 * one of them twice adds two options.
 */
package coldfusion.gcp.storage.request;

import com.google.cloud.storage.Storage;

import java.security.Key;
import java.util.ArrayList;
import java.util.List;

/** Collects the options of a blob upload, as the library's BlobWriteOptions. */
public class BlobWriteOptionBuilder {
    private final List<Storage.BlobWriteOption> options = new ArrayList<>();

    /**
     * The caller builds the option even when on is false, and only adding it depends on the flag.
     */
    private void add(boolean on, Storage.BlobWriteOption option) {
        if (on) options.add(option);
    }

    public void setCrc32cMatch(boolean on) {
        add(on, Storage.BlobWriteOption.crc32cMatch());
    }

    public void setDetectContentType(boolean on) {
        add(on, Storage.BlobWriteOption.detectContentType());
    }

    public void setDisableGzipContent(boolean on) {
        add(on, Storage.BlobWriteOption.disableGzipContent());
    }

    public void setDoesNotExist(boolean on) {
        add(on, Storage.BlobWriteOption.doesNotExist());
    }

    public void setGenerationMatch(boolean on) {
        add(on, Storage.BlobWriteOption.generationMatch());
    }

    public void setGenerationNotMatch(boolean on) {
        add(on, Storage.BlobWriteOption.generationNotMatch());
    }

    public void setMetagenerationMatch(boolean on) {
        add(on, Storage.BlobWriteOption.metagenerationMatch());
    }

    public void setMetagenerationNotMatch(boolean on) {
        add(on, Storage.BlobWriteOption.metagenerationNotMatch());
    }

    /** A base64 key string or a Key. */
    public void setEncryptionKey(Object key) {
        // A Key object is passed on as it is, and any other value is turned into its string form.
        options.add(key instanceof Key ? Storage.BlobWriteOption.encryptionKey((Key) key)
                : Storage.BlobWriteOption.encryptionKey(String.valueOf(key)));
    }

    public void setKmsKeyName(String name) {
        options.add(Storage.BlobWriteOption.kmsKeyName(name));
    }

    /** A predefined ACL by name, such as publicRead or PUBLIC_READ. */
    public void setAcl(String acl) {
        // Inserts an underscore between a lower-case letter and the capital that follows it, then
        // upper-cases the result. For example publicRead becomes public_Read and then PUBLIC_READ.
        // A name already in constant form passes unchanged, and an unknown name makes valueOf
        // throw.
        options.add(Storage.BlobWriteOption.predefinedAcl(
                Storage.PredefinedAcl.valueOf(acl.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase())));
    }

    public void setUserProject(String project) {
        options.add(Storage.BlobWriteOption.userProject(project));
    }

    public Storage.BlobWriteOption[] getBlobWriteOptions() {
        return options.toArray(new Storage.BlobWriteOption[0]);
    }
}
