/*
 * Fills a Storage.CopyRequest.Builder from a caller's map. Apart from the chunk size, each key
 * holds a nested map that ValidatorFiller turns into a helper builder using a matching consumer.
 * BlobIdBuilderConsumer handles the source, StorageBlobSourceOptionConsumer the source options and
 * TargetOptionConsumer the target. The helper's product, not the helper itself, goes to the copy
 * builder. source and target carry NotNullValidator, while megabytesCopiedPerChunk and
 * sourceOptions have no validators.
 */
package coldfusion.gcp.storage.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.gcp.storage.request.BlobIdBuilder;
import coldfusion.gcp.storage.request.StorageBlobSourceOptionBuilder;
import coldfusion.gcp.storage.request.TargetOptionBuilder;

import com.google.cloud.storage.Storage;

import java.util.Collections;
import java.util.Map;

public class CopyRequestConsumer extends ConsumerMap<Storage.CopyRequest.Builder> {

    private static final long serialVersionUID = 1L;
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    private static volatile CopyRequestConsumer instance;

    /**
     * Same lazy, double-checked singleton as the other consumers: a volatile field, tested for
     * null both outside and inside the class lock.
     */
    public static CopyRequestConsumer getInstance() {
        if (instance == null) {
            synchronized (CopyRequestConsumer.class) {
                if (instance == null) {
                    instance = new CopyRequestConsumer();
                }
            }
        }
        return instance;
    }

    private CopyRequestConsumer() {
        put("megabytesCopiedPerChunk", new ConsumerValidator(
                (copyRequestBuilder, val) -> {
                    // Coerced to a Long by the typecaster and handed to the builder as is.
                    Long megabytesCopiedPerChunk = cast.getLongProperty(val);
                    copyRequestBuilder.setMegabytesCopiedPerChunk(megabytesCopiedPerChunk);
                },
                Collections.emptyList()));

        put("source", new ConsumerValidator(
                (copyRequestBuilder, val) -> {
                    Map<String, Object> map = cast.getStringObjectMapProperty(val);
                    BlobIdBuilder blobIdBuilder = new BlobIdBuilder();
                    // The nested map fills a fresh BlobIdBuilder, and the BlobId it produces
                    // becomes the copy source.
                    ValidatorFiller.INSTANCE.fillObject(blobIdBuilder, map, BlobIdBuilderConsumer.getInstance());
                    copyRequestBuilder.setSource(blobIdBuilder.getBlobId());
                },
                Collections.singletonList(NotNullValidator.INSTANCE)));

        put("sourceOptions", new ConsumerValidator(
                (copyRequestBuilder, val) -> {
                    Map<String, Object> storageBlobsourceOpt = cast.getStringObjectMapProperty(val);
                    StorageBlobSourceOptionBuilder blobSourceOptionBuilder = new StorageBlobSourceOptionBuilder();
                    // Source options are built the same way. Everything the one option builder
                    // collected is passed in a single setSourceOptions call.
                    ValidatorFiller.INSTANCE.fillObject(blobSourceOptionBuilder, storageBlobsourceOpt, StorageBlobSourceOptionConsumer.getInstance());
                    copyRequestBuilder.setSourceOptions(blobSourceOptionBuilder.getBlobSourceOptions());
                },
                Collections.emptyList()));

        put("target", new ConsumerValidator(
                (copyRequestBuilder, val) -> {
                    Map<String, Object> map = cast.getStringObjectMapProperty(val);
                    TargetOptionBuilder builder = new TargetOptionBuilder();
                    ValidatorFiller.INSTANCE.fillObject(builder, map, TargetOptionConsumer.getInstance());
                    // TargetOptionBuilder yields both the target and its target options, so one
                    // nested map supplies both arguments of setTarget.
                    copyRequestBuilder.setTarget(builder.getTarget(), builder.getBlobTargetOption());
                },
                Collections.singletonList(NotNullValidator.INSTANCE)));
    }

}
