/*
 * Maps six optional page fields to the setters of a StorageBlobSourceOptionBuilder, and each
 * setter call adds one BlobSourceOption to that builder. None of the fields carries a validator.
 * The single shared instance is created when the class loads.
 */
package coldfusion.gcp.storage.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.gcp.storage.request.StorageBlobSourceOptionBuilder;

import java.util.Collections;

/** The fields of source options: generation and metageneration conditions, decryption key, user project. */
public class StorageBlobSourceOptionConsumer extends ConsumerMap<StorageBlobSourceOptionBuilder> {
    private static final long serialVersionUID = 1L;
    private static final StorageBlobSourceOptionConsumer instance = new StorageBlobSourceOptionConsumer();
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    public static StorageBlobSourceOptionConsumer getInstance() {
        return instance;
    }

    private StorageBlobSourceOptionConsumer() {
        // The four generation conditions read their value as a long. For example generationMatch 5
        // becomes BlobSourceOption.generationMatch(5), a precondition on the blob's generation.
        put("generationMatch", new ConsumerValidator((builder, value) -> builder.setGenerationMatch(cast.getLongProperty(value)), Collections.emptyList()));
        put("generationNotMatch", new ConsumerValidator((builder, value) -> builder.setGenerationNotMatch(cast.getLongProperty(value)), Collections.emptyList()));
        put("metagenerationMatch", new ConsumerValidator((builder, value) -> builder.setMetagenerationMatch(cast.getLongProperty(value)), Collections.emptyList()));
        put("metagenerationNotMatch", new ConsumerValidator((builder, value) -> builder.setMetagenerationNotMatch(cast.getLongProperty(value)), Collections.emptyList()));
        // The decryption key and the user project are passed on as strings without any check here.
        put("decryptionKey", new ConsumerValidator((builder, value) -> builder.setDecryptionKey(cast.getStringProperty(value)), Collections.emptyList()));
        put("userProject", new ConsumerValidator((builder, value) -> builder.setUserProject(cast.getStringProperty(value)), Collections.emptyList()));
    }
}
