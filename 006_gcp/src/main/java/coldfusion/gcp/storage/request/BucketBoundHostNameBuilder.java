package coldfusion.gcp.storage.request;

import com.google.cloud.storage.Storage;

/** The bucket-bound host name signed URLs use, as the library's sign URL option. */
public class BucketBoundHostNameBuilder {
    private String bucketBoundHostname;
    /**
     * HTTPS unless setUriScheme says otherwise.
     */
    private Storage.UriScheme uriScheme = Storage.UriScheme.HTTPS;

    public void setBucketBoundHostname(String hostname) {
        bucketBoundHostname = hostname;
    }

    public void setUriScheme(Storage.UriScheme scheme) {
        uriScheme = scheme;
    }

    public Storage.SignUrlOption getSignUrlOption() {
        // The hostname is passed on unchecked, null included.
        return Storage.SignUrlOption.withBucketBoundHostname(bucketBoundHostname, uriScheme);
    }
}
