/*
 * Fills a Storage.ComposeRequest.Builder from a caller's map with three keys: the source object
 * names, the target object and the target options. The target and its options are nested maps.
 * ValidatorFiller applies them to a BlobInfo.Builder through BlobInfoConsumer, or to a
 * BlobTargetOptionBuilder through BlobTargetOptionConsumer. Only the built result is set on the
 * compose builder. addSource and setTarget carry NotNullValidator, and addSource also an
 * EmptyListValidator.
 */
package coldfusion.gcp.storage.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.EmptyListValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.Validator;
import coldfusion.gcp.storage.request.BlobTargetOptionBuilder;

import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ComposeObjectConsumer extends ConsumerMap<Storage.ComposeRequest.Builder> {

    private static final long serialVersionUID = 1L;
    private static volatile ComposeObjectConsumer instance;
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    /**
     * Lazily builds the single shared instance. The volatile field and the second null check under
     * the class lock stop two threads from each constructing one.
     */
    public static ComposeObjectConsumer getInstance() {
        if (instance == null) {
            synchronized (ComposeObjectConsumer.class) {
                if (instance == null) {
                    instance = new ComposeObjectConsumer();
                }
            }
        }

        return instance;
    }

    private ComposeObjectConsumer() {
        put("addSource", new ConsumerValidator(
                (composeBuilder, value) -> {
                    // The list is handed over as returned by the typecaster, and addSource appends
                    // these names as sources of the compose request.
                    List<String> blobs = cast.getListProperty(value);
                    composeBuilder.addSource(blobs);
                },
                Arrays.asList(new Validator[]{NotNullValidator.INSTANCE, new EmptyListValidator("addSource")})));

        put("setTarget", new ConsumerValidator(
                (composeBuilder, value) -> {
                    Map blobInfoReq = cast.getMapProperty(value);
                    // The BlobInfo is assembled from the nested map by BlobInfoConsumer's entries,
                    // then built and set as the compose target.
                    BlobInfo.Builder builder = BlobInfo.newBuilder("", "");
                    ValidatorFiller.INSTANCE.fillObject(builder, blobInfoReq, BlobInfoConsumer.getInstance());
                    BlobInfo blobInfo = builder.build();
                    composeBuilder.setTarget(blobInfo);
                },
                Collections.singletonList(NotNullValidator.INSTANCE)));

        put("setTargetOptions", new ConsumerValidator(
                (composeBuilder, value) -> {
                    Map<String, Object> storageBlobTargetOpt = cast.getStringObjectMapProperty(value);
                    // A fresh option builder per call keeps options from different requests apart.
                    // getBlobTargetOption then yields whatever the map's entries set.
                    BlobTargetOptionBuilder blobTargetOptionBuilder = new BlobTargetOptionBuilder();
                    ValidatorFiller.INSTANCE.fillObject(blobTargetOptionBuilder, storageBlobTargetOpt, BlobTargetOptionConsumer.getInstance());
                    composeBuilder.setTargetOptions(blobTargetOptionBuilder.getBlobTargetOption());
                },
                Collections.emptyList()));
    }
}
