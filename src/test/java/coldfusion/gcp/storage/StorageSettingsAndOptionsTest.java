package coldfusion.gcp.storage;

import coldfusion.cloud.gcp.config.FixedHeaderProvider;
import coldfusion.cloud.gcp.config.HeaderProviderBuilder;
import coldfusion.cloud.gcp.config.HeaderProviderType;
import coldfusion.cloud.gcp.config.RetrySettingsBuilder;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.gcp.storage.config.ConfigUtil;
import coldfusion.gcp.storage.consumer.BlobTargetOptionConsumer;
import coldfusion.gcp.storage.consumer.BlobWriteOptionConsumer;
import coldfusion.gcp.storage.consumer.BucketBoundHostNameConsumer;
import coldfusion.gcp.storage.consumer.ComposeObjectConsumer;
import coldfusion.gcp.storage.consumer.CopyRequestConsumer;
import coldfusion.gcp.storage.consumer.CorsConsumer;
import coldfusion.gcp.storage.exception.CFStorageException;
import coldfusion.gcp.storage.request.BlobTargetOptionBuilder;
import coldfusion.gcp.storage.request.BlobWriteOptionBuilder;
import coldfusion.gcp.storage.request.BucketBoundHostNameBuilder;
import coldfusion.runtime.Struct;
import com.google.api.gax.retrying.RetrySettings;
import com.google.cloud.ServiceOptions;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.Cors;
import com.google.cloud.storage.HttpMethod;
import com.google.cloud.storage.Storage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import coldfusion.gcp.ServiceAccountKey;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.StorageOptions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class StorageSettingsAndOptionsTest {
    private static Struct struct(Object... pairs) {
        Struct s = new Struct();
        for (int i = 0; i < pairs.length; i += 2) s.put((String) pairs[i], pairs[i + 1]);
        return s;
    }

    @Test
    void retryAndHeaderSettings() {
        RetrySettings defaults = ServiceOptions.getDefaultRetrySettings();
        RetrySettings retry = ConfigUtil.buildRetrySettings(new RetrySettingsBuilder()
                .setTotalTimeout(Duration.ofMillis(1500)).setMaxAttempts(7).setRetryDelayMultiplier(3.0));
        assertEquals(org.threeten.bp.Duration.ofMillis(1500), retry.getTotalTimeout());
        assertEquals(7, retry.getMaxAttempts());
        assertEquals(3.0, retry.getRetryDelayMultiplier());
        assertEquals(defaults.getInitialRetryDelay(), retry.getInitialRetryDelay());
        assertEquals(defaults.getMaxRpcTimeout(), retry.getMaxRpcTimeout());

        assertEquals(Map.of("x-team", "docs"), ConfigUtil.buildHeaderProvider(new FixedHeaderProvider(Map.of("x-team", "docs"))).getHeaders());
        assertTrue(ConfigUtil.buildHeaderProvider(new HeaderProviderBuilder(HeaderProviderType.NONE)).getHeaders().isEmpty());
    }

    @Test
    void consumersFillTheLibrarysRequests(@TempDir Path dir) throws Exception {
        Storage.ComposeRequest.Builder compose = Storage.ComposeRequest.newBuilder();
        ValidatorFiller.INSTANCE.fillObject(compose, struct("addSource", List.of("a.txt", "b.txt"),
                "setTarget", struct("bucket", "docs", "name", "ab.txt", "contentType", "text/plain"),
                "setTargetOptions", struct("doesNotExist", "yes")), ComposeObjectConsumer.getInstance());
        Storage.ComposeRequest request = compose.build();
        assertEquals(2, request.getSourceBlobs().size());
        assertEquals(BlobId.of("docs", "ab.txt"), request.getTarget().getBlobId());
        assertEquals("text/plain", request.getTarget().getContentType());
        assertEquals(1, request.getTargetOptions().size());

        Storage.CopyRequest.Builder copy = Storage.CopyRequest.newBuilder();
        ValidatorFiller.INSTANCE.fillObject(copy, struct("source", struct("bucket", "docs", "name", "a.txt", "generation", 3),
                "sourceOptions", struct("generationMatch", 3), "megabytesCopiedPerChunk", 8,
                "target", struct("bucket", "backup", "name", "a.txt", "targetOptions", struct("userProject", "billing"))),
                CopyRequestConsumer.getInstance());
        Storage.CopyRequest copyRequest = copy.build();
        assertEquals(BlobId.of("docs", "a.txt", 3L), copyRequest.getSource());
        assertEquals("backup", copyRequest.getTarget().getBucket());
        assertEquals(8L, copyRequest.getMegabytesCopiedPerChunk());
        assertEquals(1, copyRequest.getSourceOptions().size());
        assertEquals(1, copyRequest.getTargetOptions().size());

        Cors.Builder cors = Cors.newBuilder();
        ValidatorFiller.INSTANCE.fillObject(cors, struct("methods", List.of("GET", "PUT"), "origins", List.of("https://a.test"),
                "responseHeader", List.of("Content-Type"), "maxAgeSeconds", "60"), CorsConsumer.getInstance());
        Cors built = cors.build();
        assertEquals(List.of(HttpMethod.GET, HttpMethod.PUT), built.getMethods());
        assertEquals(List.of(Cors.Origin.of("https://a.test")), built.getOrigins());
        assertEquals(60, built.getMaxAgeSeconds());

        BlobTargetOptionBuilder target = new BlobTargetOptionBuilder();
        ValidatorFiller.INSTANCE.fillObject(target, struct("detectContentType", true, "disableGzipContent", false, "kmsKeyName", "k"),
                BlobTargetOptionConsumer.getInstance());
        assertEquals(2, target.getBlobTargetOption().length);
        BlobWriteOptionBuilder write = new BlobWriteOptionBuilder();
        ValidatorFiller.INSTANCE.fillObject(write, struct("crc32cMatch", true, "acl", "publicRead", "metaGenerationMatch", "no"),
                BlobWriteOptionConsumer.getInstance());
        assertEquals(List.of(Storage.BlobWriteOption.crc32cMatch(), Storage.BlobWriteOption.predefinedAcl(Storage.PredefinedAcl.PUBLIC_READ)),
                List.of(write.getBlobWriteOptions()));
        BucketBoundHostNameBuilder host = new BucketBoundHostNameBuilder();
        ValidatorFiller.INSTANCE.fillObject(host, struct("bucketBoundHostname", "cdn.docs.test", "uriScheme", "HTTP"),
                BucketBoundHostNameConsumer.getInstance());
        Storage signer = StorageOptions.newBuilder().setProjectId("p").setCredentials(ServiceAccountCredentials.fromStream(
                Files.newInputStream(ServiceAccountKey.write(dir, "p")))).build().getService();
        assertTrue(signer.signUrl(BlobInfo.newBuilder("docs", "a.txt").build(), 1, TimeUnit.MINUTES, host.getSignUrlOption(),
                Storage.SignUrlOption.withV4Signature()).toString().startsWith("http://cdn.docs.test/a.txt?"));
    }

    @Test
    void invalidOptionsAreRefused() {
        assertThrows(FieldValidationFailedException.class, () -> ValidatorFiller.INSTANCE.fillObject(Storage.ComposeRequest.newBuilder(),
                struct("setTarget", struct("bucket", "b", "name", "n")), ComposeObjectConsumer.getInstance()));
        assertThrows(FieldValidationFailedException.class, () -> ValidatorFiller.INSTANCE.fillObject(Storage.ComposeRequest.newBuilder(),
                struct("addSource", List.of(), "setTarget", struct("bucket", "b", "name", "n")), ComposeObjectConsumer.getInstance()));
        assertThrows(FieldValidationFailedException.class, () -> ValidatorFiller.INSTANCE.fillObject(new BucketBoundHostNameBuilder(),
                struct("bucketBoundHostname", " "), BucketBoundHostNameConsumer.getInstance()));
        assertThrows(FieldValidationFailedException.class, () -> ValidatorFiller.INSTANCE.fillObject(new BucketBoundHostNameBuilder(),
                struct("uriScheme", "HTTP"), BucketBoundHostNameConsumer.getInstance()));
        assertThrows(FieldValidationFailedException.class, () -> ValidatorFiller.INSTANCE.fillObject(Cors.newBuilder(),
                struct("origins", List.of(1, 2)), CorsConsumer.getInstance()));
        assertThrows(IllegalArgumentException.class, () -> ValidatorFiller.INSTANCE.fillObject(Cors.newBuilder(),
                struct("methods", List.of("FETCH")), CorsConsumer.getInstance()));
        assertThrows(FieldValidationFailedException.class, () -> ValidatorFiller.INSTANCE.fillObject(new BlobTargetOptionBuilder(),
                struct("detectContentType", "maybe"), BlobTargetOptionConsumer.getInstance()));
        assertEquals("The encryption key must be a non-empty string or a key.", assertThrows(CFStorageException.class,
                () -> ValidatorFiller.INSTANCE.fillObject(new BlobTargetOptionBuilder(), struct("encryptionKey", 42),
                        BlobTargetOptionConsumer.getInstance())).getMessage());
        assertThrows(FieldValidationFailedException.class, () -> ValidatorFiller.INSTANCE.fillObject(Storage.CopyRequest.newBuilder(),
                struct("source", "docs/a.txt", "target", struct("bucket", "b", "name", "n")), CopyRequestConsumer.getInstance()));
    }
}
