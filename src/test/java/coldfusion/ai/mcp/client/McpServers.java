/*
 * Shared fixtures for the MCP tests. They build stdio and HTTP transport structs in the shape the
 * client builder reads, install a current request whose application allows the node command, and
 * launch the everything server over HTTP. startHttp must return before any http(url[0]) struct is
 * built, because it is what fills url[0].
 */
package coldfusion.ai.mcp.client;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationSettings;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

/** The npm MCP test server (installed by .ci/run), over stdio and over streamable HTTP on 127.0.0.1. */
public final class McpServers {
    /**
     * Resolved once against the JVM working directory, so stdio args carry an absolute script
     * path.
     */
    static final String EVERYTHING = Path.of("node_modules/@modelcontextprotocol/server-everything/dist/index.js").toAbsolutePath().toString();

    private McpServers() {
    }

    /** A request of an application that allows its MCP servers to be started with node. */
    public static void applicationAllowingNode() {
        FusionContext context = new FusionContext();
        ApplicationSettings settings = new ApplicationSettings();
        // Only node may be started as an MCP stdio command in this application.
        settings.put("mcpCommandAllowlist", List.of("node"));
        context.setApplicationSettings(settings);
        // The page context and the request point at each other, for code that reaches the request
        // through the page context.
        context.pageContext = new coldfusion.runtime.NeoPageContext();
        context.pageContext.setFusionContext(context);
        FusionContext.setCurrent(context);
    }

    static Struct stdio(String... args) {
        Struct transport = new Struct();
        transport.put("type", "stdio");
        transport.put("command", "node");
        Array list = new Array();
        list.addAll(List.of(args));
        transport.put("args", list);
        return transport;
    }

    static Struct http(String url) {
        Struct transport = new Struct();
        transport.put("type", "http");
        transport.put("url", url);
        return transport;
    }

    /** Starts the server over streamable HTTP; answers its /mcp URL once it listens. */
    static Process startHttp(String[] url) throws Exception {
        int port;
        // Port 0 lets the OS choose a free port; the socket is closed so node can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ProcessBuilder pb = new ProcessBuilder("node", "--require", Path.of("src/test/resources/mcp/loopback.cjs").toAbsolutePath().toString(),
                EVERYTHING, "streamableHttp");
        pb.environment().put("PORT", String.valueOf(port));
        pb.redirectErrorStream(true);
        Process process = pb.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Blocks until the server prints a line containing listening; if the process exits first,
        // readLine answers null and the loop ends.
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            if (line.contains("listening")) break;
        }
        // Keeps reading the child's output so it does not stall on a full pipe.
        new Thread(() -> out.lines().forEach(l -> { })).start();
        url[0] = "http://127.0.0.1:" + port + "/mcp";
        return process;
    }
}
