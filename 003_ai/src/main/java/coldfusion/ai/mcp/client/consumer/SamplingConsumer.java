package coldfusion.ai.mcp.client.consumer;

import coldfusion.ai.mcp.utils.CapturedRequestContext;
import coldfusion.runtime.UDFMethod;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.Map;
import java.util.function.Function;

/**
 * Answers the server's sampling requests with a page function: it gets the request as a struct
 * and returns the reply's text, or a struct {content, model, stopReason}.
 */
public class SamplingConsumer extends PageFunctionConsumer implements Function<McpSchema.CreateMessageRequest, McpSchema.CreateMessageResult> {
    public SamplingConsumer(UDFMethod method, CapturedRequestContext context) {
        super(method, context);
    }

    public McpSchema.CreateMessageResult apply(McpSchema.CreateMessageRequest request) {
        Object reply = call(toStruct(request));
        // A string reply has no fields, so model and stopReason take their defaults.
        Map<?, ?> fields = reply instanceof Map ? (Map<?, ?>) reply : Map.of();
        String stopReason = text(fields, "stopReason");
        // The text is the reply itself when it is a string, else its content key. model defaults
        // to the function's name, stopReason to END_TURN; any other stop reason must match an SDK
        // name after upper-casing, as "max_tokens" gives MAX_TOKENS.
        return McpSchema.CreateMessageResult.builder()
                .role(McpSchema.Role.ASSISTANT)
                .content(new McpSchema.TextContent(text(reply, "content")))
                .model(fields.get("model") == null ? method.getName() : String.valueOf(fields.get("model")))
                .stopReason(stopReason == null ? McpSchema.CreateMessageResult.StopReason.END_TURN
                        : McpSchema.CreateMessageResult.StopReason.valueOf(stopReason.toUpperCase()))
                .build();
    }
}
