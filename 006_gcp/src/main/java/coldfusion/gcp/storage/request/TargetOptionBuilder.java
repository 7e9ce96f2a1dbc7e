package coldfusion.gcp.storage.request;

import com.google.cloud.storage.BlobId;

/** The blob a copy writes, with its target options. */
public class TargetOptionBuilder extends BlobTargetOptionBuilder {
    private String bucket;
    private String name;

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BlobId getTarget() {
        // No generation and no options; the target options come from the inherited list.
        return BlobId.of(bucket, name);
    }
}
