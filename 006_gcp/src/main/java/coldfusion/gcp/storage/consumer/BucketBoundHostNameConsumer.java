/*
 * Fills a BucketBoundHostNameBuilder from two named options, the host name and the URI scheme.
 * Each is converted to a string and checked as non-blank before its setter runs. The host name
 * entry also carries NotNullValidator, while uriScheme has an empty validator list. As with the
 * other consumers, one lazily created shared instance holds the entries.
 */
package coldfusion.gcp.storage.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.gcp.storage.request.BucketBoundHostNameBuilder;

import com.google.cloud.storage.Storage;

import java.util.Collections;

public class BucketBoundHostNameConsumer extends ConsumerMap<BucketBoundHostNameBuilder> {
    private static final long serialVersionUID = 1L;
    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    private static volatile BucketBoundHostNameConsumer instance;

    /**
     * Double-checked lazy singleton: the field is volatile and checked again inside the lock, so
     * one instance is built and no thread sees it partly built.
     */
    public static BucketBoundHostNameConsumer getInstance() {
        if (instance == null) {
            synchronized (BucketBoundHostNameConsumer.class) {
                if (instance == null) {
                    instance = new BucketBoundHostNameConsumer();
                }
            }
        }
        return instance;
    }

    private BucketBoundHostNameConsumer() {
        put("bucketBoundHostname", new ConsumerValidator(
                (bucketBoundHostNameBuilder, value) -> {
                    String bucketBoundHostname = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(bucketBoundHostname, "bucketBoundHostname");
                    bucketBoundHostNameBuilder.setBucketBoundHostname(bucketBoundHostname);
                },
                Collections.singletonList(NotNullValidator.INSTANCE)));

        put("uriScheme", new ConsumerValidator(
                (bucketBoundHostNameBuilder, value) -> {
                    String uriScheme = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(uriScheme, "uriScheme");
                    // Enum.valueOf needs the exact constant name, so "HTTPS" maps to
                    // Storage.UriScheme.HTTPS while "https" throws IllegalArgumentException. The
                    // blank check runs first, so validNonBlankString rejects blank input before
                    // valueOf is tried.
                    bucketBoundHostNameBuilder.setUriScheme(Storage.UriScheme.valueOf(uriScheme));
                },
                Collections.emptyList()));
    }
}
