package coldfusion.ai.mcp.client.managers;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.mcp.client.McpResponseAdapter;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;
import coldfusion.security.OutboundUrlAllowList;
import coldfusion.security.OutboundUrlNotAllowedException;

import com.google.gson.Gson;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpSchema;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Internal manager for MCP resource operations.
 * This class is not intended for public use.
 */
public class McpResourceManager {

    private final String serverUrl;
    private final McpSyncClient mcpClient;

    // Request ID counter for direct HTTP calls (starts from 1)
    private final AtomicLong requestIdCounter = new AtomicLong(1);


    public McpResourceManager(String serverUrl, McpSyncClient mcpClient) {
        this.serverUrl = serverUrl;
        this.mcpClient = mcpClient;
    }

    /**
     * Lists all available resources from the MCP server and returns them as an array of structs
     * @return Struct containing either successful result or error message
     */
    public Struct listResources() {
        // Check if the server supports resources using the official SDK
        if (!isResourcesSupported()) {
            // This check itself calls listResources() on the server, so one listResources() call
            // costs two round trips.
            throw new AIExceptions.MCPFeatureNotSupportedException("Resources");
        }

        try {
            McpSchema.ListResourcesResult result = mcpClient.listResources();
            if (result == null || result.resources() == null) {
                CFLogs.SERVER_LOG.warn("MCP server returned null/empty resources result");
                throw new AIExceptions.MCPListResourcesException("Server returned null resources result");
            }
            return McpResponseAdapter.convertJavaListResourcesResultToStructs(result);
        } catch (Exception ex) {
            CFLogs.SERVER_LOG.error("Error listing resources: " + ex.getMessage(), ex);
            throw new AIExceptions.MCPListResourcesException("Failed to list resources: " + ex.getMessage());
        }
    }

    /**
     * Reads the content of a resource from the MCP server
     * @param uri The URI of the resource to read
     * @return Struct containing either successful result or error message
     */
    public Struct readResource(String uri) {
        // Check if the server supports resources using the official SDK
        if (!isResourcesSupported()) {
            throw new AIExceptions.MCPFeatureNotSupportedException("Resources");
        }

        if (uri == null || uri.trim().isEmpty()) {
            throw new AIExceptions.MCPResourceURIEmptyException();
        }

        // Trimming must follow the blank check, because a null uri would throw on trim().
        uri = uri.trim();

        // Only URIs listed by the server are readable; an exact string match on "uri" is required,
        // so a URI differing only in case or in a trailing slash is rejected.
        if(!isResourceReadable(uri)) {
            throw new AIExceptions.MCPResourceNotAvailableException(uri);
        }

        try {
            // Create a resource object with the specified URI
            McpSchema.ReadResourceResult result =
                    mcpClient.readResource(
                            McpSchema.Resource.builder()
                                    .uri(uri)
                                    .name(uri) // Use URI as default name
                                    .build()
                    );
            if (result == null) {
                CFLogs.SERVER_LOG.warn("MCP server returned null resource result for '" + uri + "'");
                throw new AIExceptions.MCPReadResourceException("Server returned null resource result");
            }
            return McpResponseAdapter.convertJavaReadResourceResultToStruct(result);
        } catch (Exception mcpEx) {
            // Fallback to direct HTTP call only if MCP SDK fails
            CFLogs.SERVER_LOG.warn("MCP SDK method failed, falling back to direct HTTP: " + mcpEx.getMessage());
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("uri", uri);
                return makeDirectHttpCall("resources/read", params);
            } catch (Exception ex) {
                CFLogs.SERVER_LOG.error("Both MCP SDK and direct HTTP failed: " + ex.getMessage(), ex);
                // The message reports the SDK failure rather than the HTTP one; the HTTP cause is
                // only logged.
                throw new AIExceptions.MCPReadResourceException("Both MCP SDK and direct HTTP failed: " + mcpEx.getMessage());
            }
        }
    }

    /**
     * Make direct HTTP calls with custom request IDs
     */
    private Struct makeDirectHttpCall(String method, Map<String, Object> params) throws Exception {
        // Generate custom request ID
        String requestId = generateDirectRequestId();

        // Create JSON-RPC request manually
        Map<String, Object> request = new HashMap<>();
        request.put("jsonrpc", "2.0");
        // A string id such as "direct-1" keeps these calls distinct from the SDK's own ids and
        // lets the reply be matched exactly.
        request.put("id", requestId);  // Use custom ID
        request.put("method", method);
        request.put("params", params);

        Gson gson = new Gson();
        String jsonRequest = gson.toJson(request);

        String jsonResponse = makeHttpPostRequest(serverUrl, jsonRequest);

        // Parse response and verify request ID
        Map<String, Object> responseMap = gson.fromJson(jsonResponse, Map.class);

        // Convert response back to Struct
        return convertJsonResponseToStruct(responseMap, requestId);
    }

    /**
     * Generate custom request ID for direct HTTP calls
     */
    private String generateDirectRequestId() {
        // The counter is per manager instance and thread-safe; ids go direct-1, direct-2 and so
        // on.
        return "direct-" + requestIdCounter.getAndIncrement();
    }

    /**
     * Make actual HTTP POST request to MCP server
     */
    private String makeHttpPostRequest(String serverUrl, String jsonRequest) throws Exception {

        // Validate the URL against the admin allow list before sending.
        try {
            // The allow list is checked again on every call, so a URL removed from the list after
            // construction is refused here.
            OutboundUrlAllowList.check(serverUrl);
        } catch (OutboundUrlNotAllowedException e) {
            throw new AIExceptions.MCPHttpUrlInvalidException(AiUtils.getLocalizedMessage("mcp.http.error.url.ssrf"));
        }

        // Redirects are never followed, so a listed host cannot send the POST on to an address the
        // allow list never saw.
        HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(serverUrl))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("mcp-protocol-version", "2024-11-05")
                .POST(HttpRequest.BodyPublishers.ofString(jsonRequest))
                .build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        // Any non-200 status, including 202 or a 3xx that was not followed, counts as failure.
        if (response.statusCode() != 200) {
            throw new Exception("HTTP request failed with status: " + response.statusCode());
        }

        return response.body();
    }

    /**
     * Convert JSON response to Struct with request ID verification
     */
    private Struct convertJsonResponseToStruct(Map<String, Object> responseMap, String expectedRequestId) {
        Struct result = new Struct();

        // Verify response ID matches
        Object responseId = responseMap.get("id");
        // Protocol-level failures from here on return a struct with isError true instead of
        // throwing.
        if (responseId == null) {
            result.put("isError", true);
            result.put("error", "Response missing ID field");
            return result;
        }

        if (!expectedRequestId.equals(responseId.toString())) {
            result.put("isError", true);
            result.put("error", "Response ID mismatch. Expected: " + expectedRequestId + ", Got: " + responseId);
            return result;
        }

        // Check for JSON-RPC error
        if (responseMap.containsKey("error")) {
            Map<String, Object> error = (Map<String, Object>) responseMap.get("error");
            result.put("isError", true);
            result.put("error", error.get("message"));
            return result;
        }

        // Extract result
        Map<String, Object> mcpResult = (Map<String, Object>) responseMap.get("result");
        if (mcpResult == null) {
            result.put("isError", true);
            result.put("error", "No result in response");
            return result;
        }

        // Convert based on expected result structure
        if (mcpResult.containsKey("contents")) {
            // This is readResource response
            return convertReadResourceResponse(mcpResult, result);
        } else {
            result.put("isError", true);
            result.put("error", "Expected contents in response");
            return result;
        }
    }

    /**
     * Convert read resource response to Struct
     */
    private Struct convertReadResourceResponse(Map<String, Object> mcpResult, Struct result) {
        List<Map<String, Object>> contents = (List<Map<String, Object>>) mcpResult.get("contents");
        if (contents != null && !contents.isEmpty()) {
            // Only the first content item is kept; it is always labelled text, and its "text"
            // field is null for binary (blob) contents.
            Map<String, Object> content = contents.get(0);
            result.put("uri", content.get("uri"));
            result.put("mimeType", content.get("mimeType"));
            result.put("data", content.get("text"));
            result.put("type", "text");
            result.put("isError", false);
        } else {
            result.put("isError", true);
            result.put("error", "No contents in result");
            return result;
        }
        return result;
    }

    /**
    * Check if the MCP server supports resources using the official MCP SDK
    * @return true if resources are supported, false otherwise
    */
    public boolean isResourcesSupported() {
        try {
            // Any answer is taken as support, so this costs a full listing per check.
            McpSchema.ListResourcesResult result = mcpClient.listResources();
            return result != null;
        } catch (Exception ex) {
            CFLogs.SERVER_LOG.error("Error checking if resources are supported: " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Check if a resource is readable
     * @param uri The URI of the resource to check
     * @return true if the resource is readable, false otherwise
     */
    public boolean isResourceReadable(String uri) {
        if (uri == null || uri.trim().isEmpty()) {
            return false;
        }
        if (!isResourcesSupported()) {
            return false;
        }
        try {
            // listResources() throws on failure rather than returning isError, so the isError
            // branch is defensive and failures land in the catch.
            Struct resources = listResources();
            if (resources.containsKey("isError") && Boolean.TRUE.equals(resources.get("isError"))) {
                CFLogs.SERVER_LOG.warn("Could not verify resource readability for '" + uri + "': " + resources.get("error"));
                return false;
            }
            List<Map<String, Object>> resourceList = (List<Map<String, Object>>) resources.get("resources");
            if (resourceList == null) {
                return false;
            }
            return resourceList.stream().anyMatch(resource -> uri.equals(resource.get("uri")));
        } catch (Exception ex) {
            CFLogs.SERVER_LOG.error("Error checking if resource '" + uri + "' is readable: " + ex.getMessage(), ex);
            return false;
        }
    }
}
