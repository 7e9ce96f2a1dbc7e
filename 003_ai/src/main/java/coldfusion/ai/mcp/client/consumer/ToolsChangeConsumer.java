package coldfusion.ai.mcp.client.consumer;

import coldfusion.ai.mcp.utils.CapturedRequestContext;
import coldfusion.runtime.Array;
import coldfusion.runtime.UDFMethod;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.function.Consumer;

/** Hands the server's tools, as an array of structs, to a page function when they change. */
public class ToolsChangeConsumer extends PageFunctionConsumer implements Consumer<List<McpSchema.Tool>> {
    public ToolsChangeConsumer(UDFMethod method, CapturedRequestContext context) {
        super(method, context);
    }

    public void accept(List<McpSchema.Tool> tools) {
        Array array = new Array();
        // One struct per tool, in the list's order; an empty list still calls the function, with
        // an empty array.
        for (McpSchema.Tool tool : tools) array.add(toStruct(tool));
        call(array);
    }
}
