/*
 * Holds one table, shared by every caller and filled once when the class loads, that maps client
 * struct keys to the McpClientBuilderWrapper call applying each value, together with the
 * validators the value must pass. transport is the only key with a validator, NotNullValidator.
 * Every other key takes its value as given and converts it on apply: text through
 * FieldTypecastUtil, timeouts through Cast._int, and the consumer keys by a direct cast to
 * UDFMethod.
 */
package coldfusion.ai.mcp.client.consumer;

import coldfusion.ai.mcp.client.McpClientBuilderWrapper;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.runtime.Cast;
import coldfusion.runtime.UDFMethod;

import java.util.Collections;

/**
 * The fields of an MCP client struct. The transport comes first: it makes the SDK builder that
 * the capabilities and timeouts are applied to.
 */
public final class McpClientConfigConsumer {
    /**
     * The keys are the field names of the client struct; the map is static final, so every client
     * build reads the same table.
     */
    private static final ConsumerMap<McpClientBuilderWrapper> instance = new ConsumerMap<>();

    static {
        FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
        // configureTransport receives the raw value, so reading the transport struct's own fields
        // is left to the builder wrapper.
        instance.put("transport", new ConsumerValidator<>(McpClientBuilderWrapper::configureTransport,
                Collections.singletonList(NotNullValidator.INSTANCE)));
        instance.put("name", new ConsumerValidator<>((b, v) -> b.name(cast.getStringProperty(v)), Collections.emptyList()));
        instance.put("version", new ConsumerValidator<>((b, v) -> b.version(cast.getStringProperty(v)), Collections.emptyList()));
        instance.put("capabilities", new ConsumerValidator<>(McpClientBuilderWrapper::capabilities, Collections.emptyList()));
        // No validator checks the timeout, so the value is converted only when this setter is
        // applied.
        instance.put("initializationTimeout", new ConsumerValidator<>((b, v) -> b.initializationTimeout(Cast._int(v)), Collections.emptyList()));
        instance.put("requestTimeout", new ConsumerValidator<>((b, v) -> b.requestTimeout(Cast._int(v)), Collections.emptyList()));
        // A value that is not a UDFMethod fails with ClassCastException when applied; the same
        // holds for the three consumer keys below.
        instance.put("loggingConsumer", new ConsumerValidator<>((b, v) -> b.loggingConsumer((UDFMethod) v), Collections.emptyList()));
        instance.put("samplingConsumer", new ConsumerValidator<>((b, v) -> b.samplingConsumer((UDFMethod) v), Collections.emptyList()));
        instance.put("elicitationConsumer", new ConsumerValidator<>((b, v) -> b.elicitationConsumer((UDFMethod) v), Collections.emptyList()));
        instance.put("toolsChangeConsumer", new ConsumerValidator<>((b, v) -> b.toolsChangeConsumer((UDFMethod) v), Collections.emptyList()));
    }

    private McpClientConfigConsumer() {
    }

    public static ConsumerMap<McpClientBuilderWrapper> getInstance() {
        return instance;
    }
}
