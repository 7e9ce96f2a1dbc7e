package coldfusion.ai.mcp.client.consumer;

import coldfusion.ai.mcp.utils.CapturedRequestContext;
import coldfusion.runtime.UDFMethod;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.Map;
import java.util.function.Function;

/**
 * Answers the server's requests for user input with a page function: it gets {message,
 * requestedSchema} and returns {action: accept, decline or cancel, content: the values}.
 */
public class ElicitationConsumer extends PageFunctionConsumer implements Function<McpSchema.ElicitRequest, McpSchema.ElicitResult> {
    public ElicitationConsumer(UDFMethod method, CapturedRequestContext context) {
        super(method, context);
    }

    @SuppressWarnings("unchecked")
    public McpSchema.ElicitResult apply(McpSchema.ElicitRequest request) {
        Object reply = call(toStruct(request));
        // A reply that is not a struct counts as empty: action cancel, no content.
        Map<String, Object> fields = reply instanceof Map ? (Map<String, Object>) reply : Map.of();
        String action = text(fields, "action");
        // A missing action becomes cancel; any other must match an SDK action after upper-casing,
        // else valueOf throws IllegalArgumentException.
        return new McpSchema.ElicitResult(McpSchema.ElicitResult.Action.valueOf((action == null ? "cancel" : action).toUpperCase()),
                (Map<String, Object>) fields.get("content"));
    }
}
