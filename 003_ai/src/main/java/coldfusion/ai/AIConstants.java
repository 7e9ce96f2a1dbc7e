package coldfusion.ai;

import java.util.Set;

public final class AIConstants {
    /**
     * Environment variables an MCP server started over stdio may not be given: those that make a
     * process load code of the caller's choosing.
     */
    public static final Set<String> MCP_STDIO_ENV_DENYLIST = Set.of("LD_PRELOAD", "LD_LIBRARY_PATH", "LD_AUDIT",
            "DYLD_INSERT_LIBRARIES", "DYLD_LIBRARY_PATH", "NODE_OPTIONS", "JAVA_TOOL_OPTIONS", "_JAVA_OPTIONS",
            "PYTHONSTARTUP", "PERL5OPT", "RUBYOPT", "BASH_ENV", "ENV");

    private AIConstants() {
    }
}
