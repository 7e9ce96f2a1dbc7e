package coldfusion.ai.mcp.client.transport;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.mcp.client.consumer.McpHttpTransportConfigConsumer;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.Struct;
import coldfusion.security.OutboundUrlAllowList;
import coldfusion.security.OutboundUrlNotAllowedException;

import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class McpHttpTransportBuilderWrapper {

    // No-op exception handler, handed reflectively to the transport builder's exceptionHandler(Consumer)
    // when the SDK offers that method; otherwise it goes unused.
    //
    // It only suppresses the SDK's own error logging for stream I/O failures; it does not change
    // how streams or connections are closed.
    private static final Consumer<Throwable> NO_OP_EXCEPTION_HANDLER = t -> { };

    private String url;
    private final Map<String, String> headers = new HashMap<>();

    public McpHttpTransportBuilderWrapper header(String name, String value) {
        if (name == null || name.trim().isEmpty()) {
            throw new AIExceptions.MCPServerConfigurationException("header",
                    AiUtils.getLocalizedMessage("mcp.http.error.header.name.empty"));
        }

        if (value == null) {
            throw new AIExceptions.MCPServerConfigurationException("header",
                    AiUtils.getLocalizedMessage("mcp.http.error.header.value.null"));
        }

        // Trim the header name
        headers.put(name.trim(), value);
        return this;
    }

    public McpHttpTransportBuilderWrapper headers(Struct headersStruct) {
        if (headersStruct == null) {
            throw new AIExceptions.MCPServerConfigurationException("headers",
                    AiUtils.getLocalizedMessage("mcp.http.error.headers.null"));
        }

        for (Object keyObj : headersStruct.keySet()) {
            String key = keyObj.toString();
            Object value = headersStruct.get(key);

            // A null value passes this type check but is then rejected by header().
            if (value != null && !(value instanceof String)) {
                throw new AIExceptions.MCPServerConfigurationException("headers",
                        AiUtils.getLocalizedMessage("mcp.http.error.header.value.type", key, value.getClass().getSimpleName()));
            }

            // header() already contains null/empty validation + trimming
            header(key, (String) value);
        }

        return this;
    }


    public McpHttpTransportBuilderWrapper url(String url) {
        if (url == null) {
            throw new AIExceptions.MCPHttpUrlEmptyException(null);
        }

        String trimmedUrl = url.trim();
        if (trimmedUrl.isEmpty()) {
            throw new AIExceptions.MCPHttpUrlEmptyException(url);
        }

        // Manual validation first
        validateUrlManually(trimmedUrl);

        // Then redundant validation using URI
        try {
            URI uri = new URI(trimmedUrl);

            // Check protocol
            String scheme = uri.getScheme();
            if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
                throw new AIExceptions.MCPHttpUrlInvalidException(AiUtils.getLocalizedMessage("mcp.http.error.url.protocol"));
            }

            // Check host
            String host = uri.getHost();
            if (host == null || host.trim().isEmpty()) {
                throw new AIExceptions.MCPHttpUrlInvalidException(AiUtils.getLocalizedMessage("mcp.http.error.url.host"));
            }
        } catch (URISyntaxException e) {
            throw new AIExceptions.MCPHttpUrlInvalidException(AiUtils.getLocalizedMessage("mcp.http.error.url.format"));
        }

        // Validate the URL against the admin allow list before any transport is built.
        try {
            OutboundUrlAllowList.check(trimmedUrl);
        } catch (OutboundUrlNotAllowedException e) {
            throw new AIExceptions.MCPHttpUrlInvalidException(AiUtils.getLocalizedMessage("mcp.http.error.url.ssrf"));
        }

        this.url = trimmedUrl;
        return this;
    }

    private void validateUrlManually(String url) {
        // Must contain ://
        if (!url.contains("://")) {
            throw new AIExceptions.MCPHttpUrlInvalidException(AiUtils.getLocalizedMessage("mcp.http.error.url.protocol"));
        }

        String[] parts = url.split("://", 2);
        if (parts.length != 2 || parts[0].trim().isEmpty()) {
            throw new AIExceptions.MCPHttpUrlInvalidException(AiUtils.getLocalizedMessage("mcp.http.error.url.protocol"));
        }

        String protocol = parts[0].trim().toLowerCase();
        if (!protocol.equals("http") && !protocol.equals("https")) {
            throw new AIExceptions.MCPHttpUrlInvalidException(AiUtils.getLocalizedMessage("mcp.http.error.url.protocol"));
        }

        // Validate host: must be non-blank
        String hostPart = parts[1].trim();
        if (hostPart.isEmpty() ||
                hostPart.matches("^\\s*$") ||  // blank after ://
                hostPart.startsWith(":")) {     // ":4200" - port without hostname
            throw new AIExceptions.MCPHttpUrlInvalidException(AiUtils.getLocalizedMessage("mcp.http.error.url.host"));
        }

        // Validate host: must not contain whitespace
        if (hostPart.contains(" ") || hostPart.contains("\t") || hostPart.contains("\n")) {
            throw new AIExceptions.MCPHttpUrlInvalidException(AiUtils.getLocalizedMessage("mcp.http.error.url.format"));
        }
    }

    public McpHttpTransportBuilderWrapper configure(Struct configStruct) {
        try {
            ValidatorFiller.INSTANCE.fillObject(this, configStruct, McpHttpTransportConfigConsumer.getConsumerMap());
            return this;
        }
        catch (AIExceptions.MCPServerConfigurationException e) {
            // Configuration exceptions keep their own message; any other failure is replaced by a
            // generic localized message and its cause is dropped.
            throw e;
        }
        catch (Exception e) {
            throw new AIExceptions.MCPServerConfigurationException("configure from struct",
                    AiUtils.getLocalizedMessage("mcp.http.error.config"));
        }
    }

    private static void applyExceptionHandlerIfSupported(HttpClientStreamableHttpTransport.Builder builder,
                                                         Consumer<Throwable> handler) {
        try {
            // Resolved reflectively: not every SDK version offers exceptionHandler(Consumer<Throwable>).
            Method m = builder.getClass().getMethod("exceptionHandler", Consumer.class);
            // NoSuchMethodException is a checked exception and would also be caught by the general
            // catch below; both leave the builder unchanged.
            m.invoke(builder, handler);
        } catch (NoSuchMethodException ignored) {
            // The SDK has no exceptionHandler method; the hook is optional.
        } catch (Exception ignored) {
            // Invocation failed; the transport is built without the hook.
        }
    }

    public McpTransportWrapper build() {
        if (this.url == null || this.url.trim().isEmpty()) {
            throw new AIExceptions.MCPHttpUrlEmptyException(this.url);
        }

        // Re-validate the URL against the allow list immediately before transport construction.
        try {
            // The check runs again here, since the allow list may have changed between url() and
            // build().
            OutboundUrlAllowList.check(this.url);
        } catch (OutboundUrlNotAllowedException e) {
            throw new AIExceptions.MCPHttpUrlInvalidException(AiUtils.getLocalizedMessage("mcp.http.error.url.ssrf"));
        }

        // The same URL is both base URI and endpoint, so requests go to exactly the URL that was
        // validated.
        var httpBuilder = HttpClientStreamableHttpTransport.builder(this.url).endpoint(this.url);

        // Pin the underlying HttpClient.Builder.followRedirects(NEVER). An allow-listed host could
        // otherwise redirect to another address and the client would follow it, bypassing both
        // URL-scheme validation and the OutboundUrlAllowList (which only sees the URL we hand in,
        // not any redirect target).
        httpBuilder.customizeClient(cb -> cb.followRedirects(HttpClient.Redirect.NEVER));


        // Suppress SSE stream error logging (safe no-op if the SDK method isn't available).
        applyExceptionHandlerIfSupported(httpBuilder, NO_OP_EXCEPTION_HANDLER);
        if (!this.headers.isEmpty()) {
            // The headers ride on a template request builder that the transport copies for each
            // request.
            var requestBuilder = java.net.http.HttpRequest.newBuilder();
            for (Map.Entry<String, String> header : this.headers.entrySet()) {
                requestBuilder.header(header.getKey(), header.getValue());
            }
            httpBuilder.requestBuilder(requestBuilder);
        }
        return new McpTransportWrapper(httpBuilder.build(), this.url);
    }
}
