/*
 * Converts MCP SDK resource results into structs that pages read by key. Listing copies four
 * fields of each resource into ordered maps; reading keeps only the first contents entry and
 * reports its data as text or blob.
 */
package coldfusion.ai.mcp.client;

import coldfusion.runtime.Struct;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Turns the SDK's resource results into structs for pages. */
public final class McpResponseAdapter {
    private McpResponseAdapter() {
    }

    /** {resources: [{uri, name, description, mimeType}, ...]} */
    public static Struct convertJavaListResourcesResultToStructs(McpSchema.ListResourcesResult result) {
        List<Map<String, Object>> resources = new ArrayList<>();
        for (McpSchema.Resource r : result.resources()) {
            // LinkedHashMap keeps the keys in the order uri, name, description, mimeType; a field
            // the SDK leaves null is stored as a null value.
            Map<String, Object> resource = new LinkedHashMap<>();
            resource.put("uri", r.uri());
            resource.put("name", r.name());
            resource.put("description", r.description());
            resource.put("mimeType", r.mimeType());
            resources.add(resource);
        }
        Struct struct = new Struct();
        struct.put("resources", resources);
        return struct;
    }

    /** {uri, mimeType, data, type ("text" or "blob", base64), isError} of the first contents. */
    public static Struct convertJavaReadResourceResultToStruct(McpSchema.ReadResourceResult result) {
        Struct struct = new Struct();
        // Only index 0 is read and any further contents are ignored; an empty contents list makes
        // get(0) throw IndexOutOfBoundsException.
        McpSchema.ResourceContents contents = result.contents().get(0);
        struct.put("uri", contents.uri());
        struct.put("mimeType", contents.mimeType());
        // Anything that is not text content is cast to BlobResourceContents, so these two SDK
        // subtypes are the only cases handled.
        boolean text = contents instanceof McpSchema.TextResourceContents;
        struct.put("data", text ? ((McpSchema.TextResourceContents) contents).text() : ((McpSchema.BlobResourceContents) contents).blob());
        struct.put("type", text ? "text" : "blob");
        // isError is always false for a result that reaches this method.
        struct.put("isError", false);
        return struct;
    }
}
