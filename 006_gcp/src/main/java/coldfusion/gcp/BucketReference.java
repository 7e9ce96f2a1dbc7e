package coldfusion.gcp;

/** A Cloud Storage bucket as pages name it; owner of the storage messages (messages.properties of this package). */
public final class BucketReference {
    /**
     * Private constructor, so the class is never instantiated; it only names the package its
     * messages belong to.
     */
    private BucketReference() {
    }
}
