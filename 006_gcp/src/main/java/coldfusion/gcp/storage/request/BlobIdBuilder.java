/*
 * Gathers a bucket, a name and an optional generation through setters. getBlobId then builds a new
 * BlobId from them, and an unset generation stays null.
 */
package coldfusion.gcp.storage.request;

import com.google.cloud.storage.BlobId;

/** A blob by bucket, name and (optionally) generation. */
public class BlobIdBuilder {
    private String bucket;
    private String name;
    private Long generation;

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGeneration(Long generation) {
        this.generation = generation;
    }

    public BlobId getBlobId() {
        return BlobId.of(bucket, name, generation);
    }
}
