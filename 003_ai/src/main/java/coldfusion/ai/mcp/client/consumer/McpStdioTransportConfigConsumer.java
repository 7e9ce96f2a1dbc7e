package coldfusion.ai.mcp.client.consumer;

import coldfusion.ai.AiUtils;
import coldfusion.ai.mcp.client.transport.McpStdioTransportBuilderWrapper;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.log.CFLogs;

import java.util.Collections;

/**
 * Centralized singleton consumer map for McpStdioTransportBuilderWrapper.
 * The map is built once and shared by every configure() call.
 */
public enum McpStdioTransportConfigConsumer {
    /**
     * The enum constant gives one map per JVM, built when the class is first loaded; enum
     * construction is thread-safe, so concurrent configure() calls see the same fully built map.
     */
    INSTANCE;

    private final ConsumerMap<McpStdioTransportBuilderWrapper> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    McpStdioTransportConfigConsumer() {
        consumerMap = createConsumerMap();
    }

    private ConsumerMap<McpStdioTransportBuilderWrapper> createConsumerMap() {
        ConsumerMap<McpStdioTransportBuilderWrapper> map = new ConsumerMap<>();

        // 'type' field: accepted (must be non-null) but never stored or read by this builder.
        map.put("type",
                new ConsumerValidator<>((stdioBuilder, value) -> {},
                        Collections.singletonList(NotNullValidator.INSTANCE)));

        // The validator rejects a blank command before the lambda runs; command() then trims and
        // rejects blanks again for direct callers.
        map.put("command",
                new ConsumerValidator<>((stdioBuilder, value) -> stdioBuilder.command(typeCaster.getStringProperty(value)),
                        Collections.singletonList(NonEmptyStringValidator.INSTANCE)));

        // No validators here, so a null or wrongly typed value reaches args(Object), which throws
        // its own null or type exception.
        map.put("args",
                new ConsumerValidator<>((stdioBuilder, value) -> stdioBuilder.args(value), Collections.emptyList()));

        // As with args, a null or non-map value is rejected by env(Object) rather than by a
        // validator.
        map.put("env",
                new ConsumerValidator<>((stdioBuilder, value) -> stdioBuilder.env(value), Collections.emptyList()));

        // commandWhitelist is still accepted in struct configs, but its value is ignored.
        // A warning is logged whenever the struct carries this key.
        map.put("commandWhitelist",
                new ConsumerValidator<>(
                        (stdioBuilder, value) -> CFLogs.SERVER_LOG.warn(
                                AiUtils.getLocalizedMessage("mcp.stdio.warn.commandwhitelist.ignored")),
                        Collections.emptyList()));

        return map;
    }

    public static ConsumerMap<McpStdioTransportBuilderWrapper> getConsumerMap() {
        return INSTANCE.consumerMap;
    }
}
