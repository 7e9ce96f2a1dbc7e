/*
 * Turns the project's configuration objects into google-gax and google-cloud settings. Retry
 * settings start from ServiceOptions' defaults and override only the fields the request sets,
 * converting java.time durations to the threeten type that gax expects. Header providers are
 * picked by their declared type, and HTTP transport options are built from connect and read
 * timeouts.
 */
package coldfusion.gcp.storage.config;

import coldfusion.cloud.gcp.config.FixedHeaderProvider;
import coldfusion.cloud.gcp.config.HeaderProviderBuilder;
import coldfusion.cloud.gcp.config.HttpChannelProvider;
import coldfusion.cloud.gcp.config.RetrySettingsBuilder;

import com.google.api.gax.retrying.RetrySettings;
import com.google.api.gax.rpc.HeaderProvider;
import com.google.api.gax.rpc.NoHeaderProvider;
import com.google.cloud.ServiceOptions;
import com.google.cloud.http.HttpTransportOptions;

import java.time.Duration;

public class ConfigUtil {

    public static RetrySettings buildRetrySettings(RetrySettingsBuilder retrySettingsRequest) {
        // Starting from the defaults means a request with every field null returns ServiceOptions'
        // default retry settings unchanged.
        RetrySettings.Builder retrySettingsBuilder = ServiceOptions.getDefaultRetrySettings().toBuilder();
        if (retrySettingsRequest.getTotalTimeout() != null) {
            Duration duration = retrySettingsRequest.getTotalTimeout();
            // Both seconds and nanos are carried over, so 1.5 seconds becomes ofSeconds(1,
            // 500000000) with no precision lost.
            retrySettingsBuilder.setTotalTimeout(org.threeten.bp.Duration.ofSeconds(duration.getSeconds(), duration.getNano()));
        }
        if (retrySettingsRequest.getInitialRetryDelay() != null) {
            Duration duration = retrySettingsRequest.getInitialRetryDelay();
            retrySettingsBuilder.setInitialRetryDelay(org.threeten.bp.Duration.ofSeconds(duration.getSeconds(), duration.getNano()));
        }
        if (retrySettingsRequest.getRetryDelayMultiplier() != null) {
            retrySettingsBuilder.setRetryDelayMultiplier(retrySettingsRequest.getRetryDelayMultiplier());
        }
        if (retrySettingsRequest.getMaxRetryDelay() != null) {
            Duration duration = retrySettingsRequest.getMaxRetryDelay();
            retrySettingsBuilder.setMaxRetryDelay(org.threeten.bp.Duration.ofSeconds(duration.getSeconds(), duration.getNano()));
        }
        if (retrySettingsRequest.getMaxAttempts() != null) {
            retrySettingsBuilder.setMaxAttempts(retrySettingsRequest.getMaxAttempts());
        }
        if (retrySettingsRequest.getInitialRpcTimeout() != null) {
            Duration duration = retrySettingsRequest.getInitialRpcTimeout();
            retrySettingsBuilder.setInitialRpcTimeout(org.threeten.bp.Duration.ofSeconds(duration.getSeconds(), duration.getNano()));
        }
        if (retrySettingsRequest.getRpcTimeoutMultiplier() != null) {
            retrySettingsBuilder.setRpcTimeoutMultiplier(retrySettingsRequest.getRpcTimeoutMultiplier());
        }
        if (retrySettingsRequest.getMaxRpcTimeout() != null) {
            Duration duration = retrySettingsRequest.getMaxRpcTimeout();
            retrySettingsBuilder.setMaxRpcTimeout(org.threeten.bp.Duration.ofSeconds(duration.getSeconds(), duration.getNano()));
        }
        return retrySettingsBuilder.build();
    }

    public static HeaderProvider buildHeaderProvider(HeaderProviderBuilder headerProviderBuilder) {
        // Only FIXED produces headers, and every other type gets a provider that adds none. The
        // cast assumes a FIXED builder is a FixedHeaderProvider instance; any other class would
        // throw ClassCastException.
        switch (headerProviderBuilder.getType()) {
            case FIXED:
                return com.google.api.gax.rpc.FixedHeaderProvider.create(((FixedHeaderProvider) headerProviderBuilder).getHeaders());
            default:
                return new NoHeaderProvider();
        }
    }

    /**
     * HttpTransportOptions reads these timeouts as milliseconds, so the values are passed through
     * with no conversion.
     */
    private static HttpTransportOptions buildHttpProvider(HttpChannelProvider channelProviderBuilder) {
        HttpTransportOptions.Builder builder = HttpTransportOptions.newBuilder();
        builder.setConnectTimeout(channelProviderBuilder.getConnectTimeout()).setReadTimeout(channelProviderBuilder.getReadTimeout());
        return builder.build();
    }

}
