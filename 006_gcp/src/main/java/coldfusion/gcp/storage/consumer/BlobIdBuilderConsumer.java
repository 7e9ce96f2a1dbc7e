/*
 * Maps the field names bucket, name and generation to setters on a BlobIdBuilder, converting each
 * value through FieldTypecastUtil. Bucket and name carry NotNullValidator, and generation carries
 * no validator. One shared instance is built when the class loads and getInstance returns it.
 */
package coldfusion.gcp.storage.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.gcp.storage.request.BlobIdBuilder;

import java.util.Collections;

/** The fields of a blob id: bucket and name (both required) and generation. */
public class BlobIdBuilderConsumer extends ConsumerMap<BlobIdBuilder> {
    private static final long serialVersionUID = 1L;
    private static final BlobIdBuilderConsumer instance = new BlobIdBuilderConsumer();
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    public static BlobIdBuilderConsumer getInstance() {
        return instance;
    }

    private BlobIdBuilderConsumer() {
        put("bucket", new ConsumerValidator((builder, value) -> builder.setBucket(cast.getStringProperty(value)), Collections.singletonList(NotNullValidator.INSTANCE)));
        put("name", new ConsumerValidator((builder, value) -> builder.setName(cast.getStringProperty(value)), Collections.singletonList(NotNullValidator.INSTANCE)));
        // The empty validator list leaves generation optional, and its value is read as a long.
        put("generation", new ConsumerValidator((builder, value) -> builder.setGeneration(cast.getLongProperty(value)), Collections.emptyList()));
    }
}
