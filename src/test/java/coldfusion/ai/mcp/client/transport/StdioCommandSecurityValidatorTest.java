/*
 * Checks the stdio command allowlist. validateCommand uses the current application's list; here
 * there is none, so it refuses and logs to the coldfusion.security logger. validateCommandAgainst
 * compares a command with an explicit list. A handler collects the log messages and is removed in
 * finally, so it does not stay attached to the shared logger.
 */
package coldfusion.ai.mcp.client.transport;

import coldfusion.ai.AIExceptions;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class StdioCommandSecurityValidatorTest {
    @Test
    void onlyAllowlistedCommandsStart() throws Exception {
        List<String> logged = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { logged.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        Logger.getLogger("coldfusion.security").addHandler(handler);
        try {
            // No current request means no allowlist, so even node is refused and the refusal is
            // logged.
            assertThrows(AIExceptions.MCPStdioCommandSecurityException.class, () -> StdioCommandSecurityValidator.validateCommand("node"));
            assertTrue(logged.contains("The MCP server command node is not in the allowlist."), logged.toString());

            // Surrounding spaces are trimmed, and the bare name is answered as it matches.
            assertEquals("node", StdioCommandSecurityValidator.validateCommandAgainst(" node ", List.of("node")));
            // Matching is exact: nodejs is not accepted through node.
            assertThrows(AIExceptions.MCPStdioCommandSecurityException.class,
                    () -> StdioCommandSecurityValidator.validateCommandAgainst("nodejs", List.of("node")));
            // Needs /usr/bin/node to exist; the expected answer below is its real path, symlinks
            // resolved.
            String real = Path.of("/usr/bin/node").toRealPath().toString();
            assertThrows(AIExceptions.MCPStdioCommandSecurityException.class,
                    () -> StdioCommandSecurityValidator.validateCommandAgainst("/usr/bin/node", List.of("node")));
            // The .. segment is resolved before comparison, and the resolved real path is
            // answered.
            assertEquals(real, StdioCommandSecurityValidator.validateCommandAgainst("/usr/bin/../bin/node", List.of("/usr/bin/node")));
            // A relative path containing a slash is refused even when it is listed word for word.
            assertThrows(AIExceptions.MCPStdioCommandSecurityException.class,
                    () -> StdioCommandSecurityValidator.validateCommandAgainst("bin/node", List.of("bin/node")));
            assertEquals("The MCP server command must not be empty.", assertThrows(AIExceptions.MCPStdioCommandSecurityException.class,
                    () -> StdioCommandSecurityValidator.validateCommandAgainst(" ", List.of("node"))).error);
        } finally {
            Logger.getLogger("coldfusion.security").removeHandler(handler);
        }
    }
}
