/*
 * Maps page fields onto a BlobInfo.Builder through one shared instance built when the class loads.
 * BlobInfo keeps bucket and name together in one BlobId, so the bucket entry and the name entry
 * each rebuild that BlobId and read the other half back from builder.build().
 */
package coldfusion.gcp.storage.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NotNullValidator;

import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;

import java.util.Collections;

/** The fields of a blob: bucket and name (both required), content type and metadata. */
public class BlobInfoConsumer extends ConsumerMap<BlobInfo.Builder> {
    private static final long serialVersionUID = 1L;
    private static final BlobInfoConsumer instance = new BlobInfoConsumer();
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    public static BlobInfoConsumer getInstance() {
        return instance;
    }

    private BlobInfoConsumer() {
        // Setting bucket "b" on a builder whose blob is named "a.txt" yields BlobId.of("b",
        // "a.txt"), so the name already set is kept.
        put("bucket", new ConsumerValidator((builder, value) -> builder.setBlobId(BlobId.of(cast.getStringProperty(value), builder.build().getName())), Collections.singletonList(NotNullValidator.INSTANCE)));
        put("name", new ConsumerValidator((builder, value) -> builder.setBlobId(BlobId.of(builder.build().getBucket(), cast.getStringProperty(value))), Collections.singletonList(NotNullValidator.INSTANCE)));
        put("contentType", new ConsumerValidator((builder, value) -> builder.setContentType(cast.getStringProperty(value)), Collections.emptyList()));
        // The raw Map cast lets the converted map reach setMetadata, which takes a map of strings.
        put("metadata", new ConsumerValidator((builder, value) -> builder.setMetadata((java.util.Map) cast.getStringObjectMapProperty(value)), Collections.emptyList()));
    }
}
