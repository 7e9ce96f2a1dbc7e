/*
 * An enum singleton holding the key table for an HTTP transport struct. The table is built in the
 * enum constructor and returned by getConsumerMap; each key pairs a McpHttpTransportBuilderWrapper
 * call with its validators.
 */
package coldfusion.ai.mcp.client.consumer;

import coldfusion.ai.mcp.client.transport.McpHttpTransportBuilderWrapper;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.runtime.Struct;

import java.util.Collections;

/** The fields of an HTTP transport struct: type, url and headers. */
public enum McpHttpTransportConfigConsumer {
    INSTANCE;

    private final ConsumerMap<McpHttpTransportBuilderWrapper> consumerMap = new ConsumerMap<>();

    McpHttpTransportConfigConsumer() {
        // type only has to be present and non-null; its setter does nothing with the value.
        consumerMap.put("type", new ConsumerValidator<>((builder, value) -> { },
                Collections.singletonList(NotNullValidator.INSTANCE)));
        // url must pass NonEmptyStringValidator, and is then handed to the builder as text.
        consumerMap.put("url", new ConsumerValidator<>((builder, value) -> builder.url(FieldTypecastUtil.INSTANCE.getStringProperty(value)),
                Collections.singletonList(NonEmptyStringValidator.INSTANCE)));
        // headers has no validator, so a value that is not a Struct throws ClassCastException when
        // applied.
        consumerMap.put("headers", new ConsumerValidator<>((builder, value) -> builder.headers((Struct) value), Collections.emptyList()));
    }

    public static ConsumerMap<McpHttpTransportBuilderWrapper> getConsumerMap() {
        return INSTANCE.consumerMap;
    }
}
