/*
 * Maps a copy target's page fields onto a TargetOptionBuilder. Bucket and name, both with
 * NotNullValidator, set the two parts of the target BlobId, and targetOptions is a nested struct.
 */
package coldfusion.gcp.storage.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.gcp.storage.request.TargetOptionBuilder;

import java.util.Collections;

/** The fields of a copy target: bucket and name (both required), and targetOptions, the blob target options. */
public class TargetOptionConsumer extends ConsumerMap<TargetOptionBuilder> {
    private static final long serialVersionUID = 1L;
    private static final TargetOptionConsumer instance = new TargetOptionConsumer();
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    public static TargetOptionConsumer getInstance() {
        return instance;
    }

    private TargetOptionConsumer() {
        put("bucket", new ConsumerValidator((builder, value) -> builder.setBucket(cast.getStringProperty(value)), Collections.singletonList(NotNullValidator.INSTANCE)));
        put("name", new ConsumerValidator((builder, value) -> builder.setName(cast.getStringProperty(value)), Collections.singletonList(NotNullValidator.INSTANCE)));
        // The nested struct is filled into this same builder through BlobTargetOptionConsumer.
        // TargetOptionBuilder extends BlobTargetOptionBuilder, so the one builder holds both the
        // target and its blob target options.
        put("targetOptions", new ConsumerValidator((builder, value) -> ValidatorFiller.INSTANCE.fillObject(builder, cast.getMapProperty(value), BlobTargetOptionConsumer.getInstance()), Collections.emptyList()));
    }
}
