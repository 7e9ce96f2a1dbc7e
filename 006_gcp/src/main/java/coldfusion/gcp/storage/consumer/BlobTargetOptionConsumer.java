/*
 * Translates named blob target options into calls on a BlobTargetOptionBuilder. Each entry pairs
 * an option key, such as "doesNotExist", with a lambda that converts the raw value and calls the
 * matching setter, and with an empty validator list. One shared instance is built lazily by
 * getInstance and filled in the private constructor. ComposeObjectConsumer uses it for
 * "setTargetOptions", handing it to ValidatorFiller with a fresh builder and the caller's map.
 * Flags go through Validator.getBooleanProperty, string options must be non-blank, and an
 * encryption key may be a String or a Key.
 */
package coldfusion.gcp.storage.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.gcp.BucketReference;
import coldfusion.gcp.storage.exception.CFStorageException;
import coldfusion.gcp.storage.request.BlobTargetOptionBuilder;
import coldfusion.gcp.storage.util.Validator;
import coldfusion.util.RB;

import java.security.Key;
import java.util.Collections;

public class BlobTargetOptionConsumer extends ConsumerMap<BlobTargetOptionBuilder>{

    private static final long serialVersionUID = 1L;
    /**
     * Shared typecaster that coerces raw values to strings before the non-blank checks.
     */
    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    private static volatile BlobTargetOptionConsumer instance;

    /**
     * Double-checked lazy singleton; the field is volatile, so no thread sees it partly built, and
     * the second null check inside the lock keeps two threads from both constructing.
     */
    public static BlobTargetOptionConsumer getInstance() {
        if (instance == null) {
            synchronized (BlobTargetOptionConsumer.class) {
                if (instance == null) {
                    instance = new BlobTargetOptionConsumer();
                }
            }
        }
        return instance;
    }

    /**
     * Runs once, inside getInstance's lock. Each lambda receives the builder being filled and the
     * raw value taken from the caller's map.
     */
    private BlobTargetOptionConsumer() {
        put("detectContentType", new ConsumerValidator(
                (builder, value) -> {
                    // Validator.getBooleanProperty converts the raw value and is also given the
                    // key. The resulting primitive boolean goes straight to the builder.
                    boolean detectContentType = Validator.getBooleanProperty(value, "detectContentType");
                    builder.setDetectContentType(detectContentType);
                },
                Collections.emptyList()));

        put("disableGzipContent", new ConsumerValidator(
                (builder, value) -> {
                    boolean disableGzipContent = Validator.getBooleanProperty(value, "disableGzipContent");
                    builder.setDisableGzipContent(disableGzipContent);
                },
                Collections.emptyList()));

        put("doesNotExist", new ConsumerValidator(
                (builder, value) -> {
                    boolean doesNotExist = Validator.getBooleanProperty(value, "doesNotExist");
                    builder.setDoesNotExist(doesNotExist);
                },
                Collections.emptyList()));

        put("encryptionKey", new ConsumerValidator(
                (builder, value) -> {
                    // can come as a string or as a Key implementation
                    if (value instanceof String) {
                        // A String key is coerced and must pass validNonBlankString before the
                        // builder sees it, so a blank string is rejected rather than set.
                        String encryptionKey = cast.getStringProperty(value);
                        ValidationUtil.validNonBlankString(encryptionKey, "encryptionKey");
                        builder.setEncryptionKey(encryptionKey);
                    }
                    else if (value instanceof Key) {
                        // A Key object goes to the builder's Key overload as is, with no blank
                        // check.
                        builder.setEncryptionKey((Key) value);
                    }
                    else {
                        // Any other type fails with the INVALID_ENCRYPTION_KEY message from the
                        // BucketReference bundle. This includes numbers, maps and null, because
                        // instanceof is false for null.
                        throw new CFStorageException(RB.getString(BucketReference.class, "INVALID_ENCRYPTION_KEY"));
                    }
                },
                Collections.emptyList()));

        // kmsKeyName and userProject follow the same steps: coerce to a string, reject it if
        // blank, then call the setter.
        put("kmsKeyName", new ConsumerValidator(
                (builder, value) -> {
                    String kmsKeyName = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(kmsKeyName, "kmsKeyName");
                    builder.setKmsKeyName(kmsKeyName);
                },
                Collections.emptyList()));

        put("userProject", new ConsumerValidator(
                (builder, value) -> {
                    String userProject = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(userProject, "userProject");
                    builder.setUserProject(userProject);
                },
                Collections.emptyList()));
    }
}
