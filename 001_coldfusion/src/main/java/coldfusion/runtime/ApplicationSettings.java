package coldfusion.runtime;

import java.util.ArrayList;
import java.util.List;

/** The settings an application gives itself (in Application.cfc, this.*). */
public class ApplicationSettings extends Struct {
    /** The commands this application's MCP servers may be started with (setting mcpCommandAllowlist). */
    public List<String> getMcpCommandAllowlist() {
        Object list = get("mcpCommandAllowlist");
        List<String> commands = new ArrayList<>();
        // Only a List setting counts; any other value, or none, gives an empty list. Entries are
        // kept as text, so a null entry becomes "null".
        if (list instanceof List) for (Object c : (List<?>) list) commands.add(String.valueOf(c));
        return commands;
    }
}
