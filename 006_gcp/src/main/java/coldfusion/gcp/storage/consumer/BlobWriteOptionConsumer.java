/*
 * Translates named blob write options into setter calls on a BlobWriteOptionBuilder, with one
 * ConsumerValidator per key and no extra validators on any of them. It follows the
 * BlobTargetOptionConsumer pattern but accepts more keys: CRC32C, generation and metageneration
 * preconditions, and an ACL. Each entry's lambda converts its raw value and calls the builder, and
 * the shared instance is created lazily and filled once in the private constructor. Boolean
 * options use Validator.getBooleanProperty and string options must be non-blank. The encryption
 * key is passed through without conversion.
 */
package coldfusion.gcp.storage.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.gcp.storage.request.BlobWriteOptionBuilder;
import coldfusion.gcp.storage.util.Validator;

import java.util.Collections;

public class BlobWriteOptionConsumer extends ConsumerMap<BlobWriteOptionBuilder> {

    private static final long serialVersionUID = 1L;
    /**
     * Typecaster for the string-valued keys kmsKeyName, acl and userProject.
     */
    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    private static volatile BlobWriteOptionConsumer instance;

    /**
     * Double-checked lazy singleton: the field is volatile and checked again inside the lock, so
     * one instance is built and no thread sees it partly built.
     */
    public static BlobWriteOptionConsumer getInstance() {
        if (instance == null) {
            synchronized (BlobWriteOptionConsumer.class) {
                if (instance == null) {
                    instance = new BlobWriteOptionConsumer();
                }
            }
        }
        return instance;
    }

    /**
     * Runs once, within getInstance's lock. The keys registered here are the option names callers
     * must use.
     */
    private BlobWriteOptionConsumer() {

        // Each flag key converts its value with getBooleanProperty, passing its own key name
        // along. The primitive result goes to the setter of the same name.
        put("crc32cMatch", new ConsumerValidator(
                (builder, value) -> {
                    boolean crc32cMatch = Validator.getBooleanProperty(value, "crc32cMatch");
                    builder.setCrc32cMatch(crc32cMatch);
                },
                Collections.emptyList()));

        put("detectContentType", new ConsumerValidator(
                (builder, value) -> {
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
                    // Unlike BlobTargetOptionConsumer, this lambda does not type-check the value.
                    // Whatever object the caller gave goes to setEncryptionKey, so
                    // BlobWriteOptionBuilder decides which types it accepts.
                    builder.setEncryptionKey(value);
                },
                Collections.emptyList()));

        // generationMatch and generationNotMatch take a flag, not a generation number. The boolean
        // from getBooleanProperty is all the builder receives.
        put("generationMatch", new ConsumerValidator(
                (builder, value) -> {
                    boolean generationMatch = Validator.getBooleanProperty(value, "generationMatch");
                    builder.setGenerationMatch(generationMatch);
                },
                Collections.emptyList()));

        put("generationNotMatch", new ConsumerValidator(
                (builder, value) -> {
                    boolean generationNotMatch = Validator.getBooleanProperty(value, "generationNotMatch");
                    builder.setGenerationNotMatch(generationNotMatch);
                },
                Collections.emptyList()));

        put("kmsKeyName", new ConsumerValidator(
                (builder, value) -> {
                    String kmsKeyName = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(kmsKeyName, "kmsKeyName");
                    builder.setKmsKeyName(kmsKeyName);
                },
                Collections.emptyList()));

        // The key is spelled "metaGenerationMatch" with a capital G, while the builder method is
        // setMetagenerationMatch. Callers must use the key exactly as registered here, and the
        // same holds for metaGenerationNotMatch.
        put("metaGenerationMatch", new ConsumerValidator(
                (builder, value) -> {
                    boolean metagenerationMatch = Validator.getBooleanProperty(value, "metaGenerationMatch");
                    builder.setMetagenerationMatch(metagenerationMatch);
                },
                Collections.emptyList()));

        put("metaGenerationNotMatch", new ConsumerValidator(
                (builder, value) -> {
                    boolean metagenerationNotMatch = Validator.getBooleanProperty(value, "metaGenerationNotMatch");
                    builder.setMetagenerationNotMatch(metagenerationNotMatch);
                },
                Collections.emptyList()));

        // The ACL arrives as one non-blank string, and turning it into access rules is left to
        // setAcl.
        put("acl", new ConsumerValidator(
                (builder, value) -> {
                    String acl = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(acl, "acl");
                    builder.setAcl(acl);
                },
                Collections.emptyList()));

        // Same steps as kmsKeyName: a blank project is rejected before the setter runs.
        put("userProject", new ConsumerValidator(
                (builder, value) -> {
                    String userProject = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(userProject, "userProject");
                    builder.setUserProject(userProject);
                },
                Collections.emptyList()));
    }
}
