/*
 * Exercises the MCP client builder end to end against the npm everything server: it is started
 * once over streamable HTTP for the whole class, and per test over stdio. Each test starts inside
 * a request built by McpServers.applicationAllowingNode, whose allowlist lets node start, and the
 * request is cleared afterwards so it cannot reach the next test. The fluent test registers page
 * functions made by udf as client callbacks. Through the shared calls list it checks that the
 * server's sampling, elicitation, tool-change and logging messages reach those functions inside a
 * request. The other tests drive the struct-based configure path and the static transport
 * validation, including the outbound URL allowlist.
 */
package coldfusion.ai.mcp.client;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.mcp.client.capabilities.McpClientCapabilitiesBuilderWrapper;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.ServiceFactory;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpSchema;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

class McpClientBuilderWrapperTest {
    /**
     * Node process serving HTTP, shared by every test in the class and destroyed once in stopHttp.
     */
    private static Process httpServer;
    /**
     * One-element array, so startHttp can hand back the /mcp URL while it returns the Process; the
     * HTTP tests read it as url[0].
     */
    private static final String[] url = new String[1];
    /**
     * Names recorded by the udf callbacks; copy-on-write because callbacks may run on threads
     * other than the test thread, which reads the list while polling.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startHttp() throws Exception {
        httpServer = McpServers.startHttp(url);
    }

    @AfterAll
    static void stopHttp() {
        httpServer.destroy();
    }

    @BeforeEach
    void application() {
        // Every test needs a current request whose application allows node, because stdio
        // transport validation refuses the command without one (see the last check of
        // transportConfigsAreCheckedBeforeUse).
        McpServers.applicationAllowingNode();
    }

    @AfterEach
    void leave() {
        // Clears the thread's request so a context set by one test does not carry into the next.
        FusionContext.setCurrent(null);
    }

    /** A page function that records its call and answers with body's value. */
    private UDFMethod udf(String name, Function<Map<?, ?>, Object> body) {
        // The body receives the first argument when it is a Map and Map.of() otherwise, so a
        // callback passed a non-map argument still gets an empty map.
        return new UDFMethod() {
            public String getName() { return name; }
            public Object runFunction(CFPage page, Object[] args) {
                // The suffix shows whether a FusionContext was current on the calling thread; the
                // assertions require " in request" for every callback.
                calls.add(name + (FusionContext.getCurrent() != null ? " in request" : ""));
                return body.apply(args[0] instanceof Map ? (Map<?, ?>) args[0] : Map.of());
            }
        };
    }

    private static List<String> toolNames(McpSyncClient client) {
        // Keeps only the tool names so assertions can use contains and containsAll.
        return client.listTools().tools().stream().map(McpSchema.Tool::name).toList();
    }

    @Test
    void fluentClientOverStdioCallsThePageFunctions() {
        // Settings made before the transport is set still reach the client.
        McpClientWrapper wrapper = new McpClientBuilderWrapper()
                .requestTimeout(60).initializationTimeout(60)
                .capabilities(new McpClientCapabilitiesBuilderWrapper().sampling().elicitation().build())
                .configureTransport(McpServers.stdio(McpServers.EVERYTHING, "stdio"))
                .name("page-client").version("2.1.0")
                .samplingConsumer(udf("sample", request -> Map.of("content", "sampled reply", "model", "page-model")))
                .elicitationConsumer(udf("elicit", request -> Map.of("action", "decline")))
                .loggingConsumer(udf("log", message -> null))
                .toolsChangeConsumer(udf("tools", tools -> null))
                .build().get(0);
        // build() answers a list, and its first element holds the one client configured here.
        McpSyncClient client = wrapper.getClient();
        try {
            // initialize must come first: the client info and capabilities read below, and every
            // later call, depend on the finished handshake.
            McpSchema.InitializeResult init = client.initialize();
            assertNotNull(init.serverInfo());
            assertEquals("page-client", client.getClientInfo().name());
            assertEquals("2.1.0", client.getClientInfo().version());
            assertNotNull(client.getClientCapabilities().elicitation());
            // Both trigger tools must be offered, or the two calls below would fail before any
            // callback runs.
            assertTrue(toolNames(client).containsAll(List.of("trigger-sampling-request", "trigger-elicitation-request")));

            // This tool makes the server send a sampling request back to the client, so the reply
            // of the sample callback shows up in the tool result.
            McpSchema.CallToolResult sampled = client.callTool(new McpSchema.CallToolRequest("trigger-sampling-request",
                    Map.of("prompt", "say hi", "maxTokens", 20)));
            assertTrue(sampled.content().toString().contains("sampled reply"), sampled.content().toString());
            client.callTool(new McpSchema.CallToolRequest("trigger-elicitation-request", Map.of()));
            assertTrue(calls.contains("sample in request"), calls.toString());
            assertTrue(calls.contains("elicit in request"), calls.toString());
            // The tools callback runs because the server reports a tool-list change; the test
            // needs nothing more to provoke it than the calls above.
            assertTrue(calls.contains("tools in request"), calls.toString());
            // DEBUG is the lowest level, so none of the simulated log messages are filtered out
            // before reaching the log callback.
            client.setLoggingLevel(McpSchema.LoggingLevel.DEBUG);
            client.callTool(new McpSchema.CallToolRequest("toggle-simulated-logging", Map.of()));
            // Log messages arrive asynchronously, so poll every 100 ms for at most 100 tries,
            // about 10 seconds.
            for (int i = 0; i < 100 && !calls.contains("log in request"); i++) Thread.sleep(100);
            assertTrue(calls.contains("log in request"), calls.toString());
        } catch (InterruptedException e) {
            // Only Thread.sleep throws InterruptedException here; it fails the test instead of
            // being declared.
            fail(e);
        } finally {
            // Runs even when an assertion fails, so the stdio node process does not outlive the
            // test.
            client.closeGracefully();
        }
    }

    @Test
    void clientFromAStructOverHttp() {
        Struct config = new Struct();
        // Upper-case TRANSPORT while badName below uses lower case: struct keys are looked up
        // without regard to case.
        config.put("TRANSPORT", McpServers.http(url[0]));
        config.put("name", "struct-client");
        config.put("requestTimeout", 30);
        // configure answers the same list shape as build(); element 0 is the client.
        List<?> built = (List<?>) new McpClientBuilderWrapper().configure(config);
        McpSyncClient client = ((McpClientWrapper) built.get(0)).getClient();
        try {
            client.initialize();
            assertEquals("struct-client", client.getClientInfo().name());
            assertTrue(toolNames(client).contains("echo"));
        } finally {
            client.closeGracefully();
        }
        Struct noTransport = new Struct();
        noTransport.put("name", "x");
        // A config with a name but no transport is refused before any client is built.
        assertThrows(AIExceptions.MCPClientConfigurationException.class, () -> new McpClientBuilderWrapper().configure(noTransport));
        Struct badName = new Struct();
        badName.put("transport", McpServers.http(url[0]));
        // A slash is outside the allowed characters; the message is expected to name letters and
        // digits.
        badName.put("name", "bad/name");
        assertTrue(assertThrows(AIExceptions.MCPClientConfigurationException.class,
                () -> new McpClientBuilderWrapper().configure(badName)).error.contains("letters, digits"));
    }

    @Test
    void transportConfigsAreCheckedBeforeUse() {
        // Both well-formed configs pass without throwing; nothing is started by validation.
        McpClientBuilderWrapper.validateTransportConfig(McpServers.http(url[0]));
        McpClientBuilderWrapper.validateTransportConfig(McpServers.stdio(McpServers.EVERYTHING, "stdio"));
        Struct ftp = new Struct();
        // The type is compared without case, and the message reports it lower-cased: FTP becomes
        // ftp.
        ftp.put("type", "FTP");
        assertEquals("The MCP transport type ftp is not supported; use http or stdio.", assertThrows(
                AIExceptions.MCPClientConfigurationException.class, () -> McpClientBuilderWrapper.validateTransportConfig(ftp)).error);
        // A non-http scheme is refused with the URL exception rather than the configuration one.
        assertEquals("The MCP server URL must use http or https.", assertThrows(AIExceptions.MCPHttpUrlInvalidException.class,
                () -> McpClientBuilderWrapper.validateTransportConfig(McpServers.http("ftp://127.0.0.1/mcp"))).getMessage());
        // A URL with an empty host is refused the same way as a bad scheme.
        assertThrows(AIExceptions.MCPHttpUrlInvalidException.class,
                () -> McpClientBuilderWrapper.validateTransportConfig(McpServers.http("http:///mcp")));
        Struct extra = McpServers.http(url[0]);
        // timeout is not among the attributes an HTTP transport accepts, so an extra key is
        // refused as a whole config.
        extra.put("timeout", 5);
        assertTrue(assertThrows(AIExceptions.MCPClientConfigurationException.class,
                () -> McpClientBuilderWrapper.validateTransportConfig(extra)).error.contains("Allowed attributes for transport type HTTP"));
        Struct env = McpServers.stdio(McpServers.EVERYTHING);
        // An env map naming LD_PRELOAD is refused with its own exception type.
        env.put("env", Map.of("LD_PRELOAD", "/tmp/x.so"));
        assertThrows(AIExceptions.MCPStdioEnvironmentVariableNotAllowedException.class, () -> McpClientBuilderWrapper.validateTransportConfig(env));
        // With no current request there is no application allowlist, so even node is refused.
        FusionContext.setCurrent(null);
        assertThrows(AIExceptions.MCPClientConfigurationException.class,
                () -> McpClientBuilderWrapper.validateTransportConfig(McpServers.stdio(McpServers.EVERYTHING)));
    }

    @Test
    void urlsOutsideTheOutboundAllowlistAreRefused() throws Exception {
        java.nio.file.Path lib = java.nio.file.Files.createTempDirectory("lib");
        java.nio.file.Files.writeString(lib.resolve("neo-security.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties>"
                + "<entry key=\"outboundUrlAllowList\">https://mcp.allowed.test/</entry></properties>");
        coldfusion.runtime.RuntimeServiceImpl runtime = (coldfusion.runtime.RuntimeServiceImpl) ServiceFactory.getRuntimeService();
        String previous = runtime.getLibDir();
        // The security service reads its settings from the lib directory when it starts, so it is
        // restarted after the directory is switched.
        runtime.setLibDir(lib.toString());
        ServiceFactory.getSecurityService().start();
        try {
            assertEquals("The MCP server URL is not in the outbound URL allowlist.", assertThrows(AIExceptions.MCPHttpUrlInvalidException.class,
                    () -> McpClientBuilderWrapper.validateTransportConfig(McpServers.http(url[0]))).getMessage());
        } finally {
            // Restores the lib directory and restarts the service again so later tests run with
            // the usual settings.
            runtime.setLibDir(previous);
            ServiceFactory.getSecurityService().start();
        }
    }
}
