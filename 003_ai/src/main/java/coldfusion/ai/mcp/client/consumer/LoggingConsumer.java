package coldfusion.ai.mcp.client.consumer;

import coldfusion.ai.mcp.utils.CapturedRequestContext;
import coldfusion.runtime.UDFMethod;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.function.Consumer;

/** Hands each log message of the server ({level, logger, data}) to a page function. */
public class LoggingConsumer extends PageFunctionConsumer implements Consumer<McpSchema.LoggingMessageNotification> {
    public LoggingConsumer(UDFMethod method, CapturedRequestContext context) {
        super(method, context);
    }

    public void accept(McpSchema.LoggingMessageNotification notification) {
        // The function's return value is ignored.
        call(toStruct(notification));
    }
}
