/*
 * Holds eight optional retry and timeout values for a client. Each setter stores its argument and
 * returns this, so calls chain, and each getter returns the stored value, or null when the value
 * was never set. Nothing is checked, so null, zero or negative durations and any multiplier pass
 * through as given. Setting a field twice keeps the last value.
 */
package coldfusion.cloud.gcp.config;

import java.time.Duration;

/** The retry settings a page asks for; what it leaves unset (null) keeps the library's default. */
public class RetrySettingsBuilder {
    private Duration totalTimeout;
    private Duration initialRetryDelay;
    /**
     * Boxed types (Double here, and Integer and Double below) let null mean unset, which a
     * primitive field could not express.
     */
    private Double retryDelayMultiplier;
    private Duration maxRetryDelay;
    private Integer maxAttempts;
    private Duration initialRpcTimeout;
    private Double rpcTimeoutMultiplier;
    private Duration maxRpcTimeout;

    public Duration getTotalTimeout() {
        return totalTimeout;
    }

    /**
     * Returns the same builder, so setTotalTimeout(Duration.ofSeconds(30)).setMaxAttempts(5) fills
     * two fields on one object.
     */
    public RetrySettingsBuilder setTotalTimeout(Duration totalTimeout) {
        this.totalTimeout = totalTimeout;
        return this;
    }

    public Duration getInitialRetryDelay() {
        return initialRetryDelay;
    }

    public RetrySettingsBuilder setInitialRetryDelay(Duration initialRetryDelay) {
        this.initialRetryDelay = initialRetryDelay;
        return this;
    }

    public Double getRetryDelayMultiplier() {
        return retryDelayMultiplier;
    }

    public RetrySettingsBuilder setRetryDelayMultiplier(Double retryDelayMultiplier) {
        this.retryDelayMultiplier = retryDelayMultiplier;
        return this;
    }

    public Duration getMaxRetryDelay() {
        return maxRetryDelay;
    }

    public RetrySettingsBuilder setMaxRetryDelay(Duration maxRetryDelay) {
        this.maxRetryDelay = maxRetryDelay;
        return this;
    }

    public Integer getMaxAttempts() {
        return maxAttempts;
    }

    /**
     * Passing null puts a count that was set earlier back to unset.
     */
    public RetrySettingsBuilder setMaxAttempts(Integer maxAttempts) {
        this.maxAttempts = maxAttempts;
        return this;
    }

    public Duration getInitialRpcTimeout() {
        return initialRpcTimeout;
    }

    public RetrySettingsBuilder setInitialRpcTimeout(Duration initialRpcTimeout) {
        this.initialRpcTimeout = initialRpcTimeout;
        return this;
    }

    public Double getRpcTimeoutMultiplier() {
        return rpcTimeoutMultiplier;
    }

    public RetrySettingsBuilder setRpcTimeoutMultiplier(Double rpcTimeoutMultiplier) {
        this.rpcTimeoutMultiplier = rpcTimeoutMultiplier;
        return this;
    }

    public Duration getMaxRpcTimeout() {
        return maxRpcTimeout;
    }

    public RetrySettingsBuilder setMaxRpcTimeout(Duration maxRpcTimeout) {
        this.maxRpcTimeout = maxRpcTimeout;
        return this;
    }
}
