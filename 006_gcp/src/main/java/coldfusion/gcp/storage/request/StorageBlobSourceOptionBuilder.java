/*
 * Collects Storage.BlobSourceOption values, one per setter call and in call order, and returns
 * them as an array for a read. Nothing is checked or deduplicated, so setting generationMatch
 * twice sends both conditions.
 */
package coldfusion.gcp.storage.request;

import com.google.cloud.storage.Storage;

import java.util.ArrayList;
import java.util.List;

/** Collects the conditions and keys of a blob read as a source, as the library's BlobSourceOptions. */
public class StorageBlobSourceOptionBuilder {
    private final List<Storage.BlobSourceOption> options = new ArrayList<>();

    /**
     * The parameter is a primitive long, so a generation number must be supplied.
     */
    public void setGenerationMatch(long generation) {
        options.add(Storage.BlobSourceOption.generationMatch(generation));
    }

    public void setGenerationNotMatch(long generation) {
        options.add(Storage.BlobSourceOption.generationNotMatch(generation));
    }

    public void setMetagenerationMatch(long metageneration) {
        options.add(Storage.BlobSourceOption.metagenerationMatch(metageneration));
    }

    public void setMetagenerationNotMatch(long metageneration) {
        options.add(Storage.BlobSourceOption.metagenerationNotMatch(metageneration));
    }

    public void setDecryptionKey(String key) {
        options.add(Storage.BlobSourceOption.decryptionKey(key));
    }

    public void setUserProject(String project) {
        options.add(Storage.BlobSourceOption.userProject(project));
    }

    /**
     * Each call builds a new array, so setters called later do not change an array returned
     * earlier.
     */
    public Storage.BlobSourceOption[] getBlobSourceOptions() {
        return options.toArray(new Storage.BlobSourceOption[0]);
    }
}
