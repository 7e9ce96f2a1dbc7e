package coldfusion.ai.mcp.client.transport;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.security.McpCommandAllowlist;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationSettings;
import coldfusion.server.SystemInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Security validator for STDIO command execution.
 * 
 * This class validates commands for MCP STDIO transports by:
 * - Rejecting null/empty commands
 * - Enforcing an allowlist of permitted executables (application-level and server-level)
 * - Rejecting every command when no allowlist is configured
 * - Logging validation failures to the security log
 * - Using canonical path resolution on both sides for absolute entries, so relative
 *   paths, path separator variations and symlinks are compared by their real path.
 *   Bare-name entries only match bare-name commands by exact string match
 *   (e.g. `python` does not cover `/usr/bin/python`).
 * 
 * @see coldfusion.ai.security.McpCommandAllowlist
 * @see coldfusion.filter.FusionContext
 */
public class StdioCommandSecurityValidator {
    
    /**
     * Platform-specific comparison setting, computed once at class load.
     * Windows: case-insensitive (true); other platforms: case-sensitive (false).
     */
    private static final boolean CASE_INSENSITIVE_MATCHING = SystemInfo.isWindows();
    
    /**
     * Private constructor to prevent instantiation of utility class.
     */
    private StdioCommandSecurityValidator() {
        throw new AssertionError("Utility class should not be instantiated");
    }
    
    /**
     * Validates that a command is permitted to execute.
     *
     * Uses the effective allowlist (application scope + server scope merged, with
     * application scope first) as computed by {@link #getEffectiveAllowlist()}.
     *
     * <ul>
     *   <li>allowlist configured → allowlist match or reject</li>
     *   <li>no allowlist → reject</li>
     * </ul>
     * Null, empty, or whitespace-only commands are always rejected.
     *
     * @param command the command to validate (e.g., "java", "python", "/usr/bin/node")
     * @return the bare command name, or the resolved canonical path for path commands
     * @throws AIExceptions.MCPStdioCommandSecurityException if the command is not permitted to execute
     */
    public static String validateCommand(String command) {
        return validateCommandAgainst(command, getEffectiveAllowlist());
    }

    /**
     * Test-friendly overload that allows explicit allowlist control.
     *
     * @param command the command to validate
     * @param effectiveAllowlist explicit allowlist (null or empty = every command rejected)
     * @return the bare command name, or the resolved canonical path for path commands
     * @throws AIExceptions.MCPStdioCommandSecurityException if the command is not permitted to execute
     */
    static String validateCommandAgainst(String command, List<String> effectiveAllowlist) {
        // Rejected before any allowlist lookup, so an empty command is reported as empty rather
        // than as not allowlisted, and no security-log warning is written for it.
        if (command == null || command.trim().isEmpty()) {
            throw new AIExceptions.MCPStdioCommandSecurityException(
                AiUtils.getLocalizedMessage("mcp.stdio.security.error.command.empty"));
        }
        
        // Surrounding whitespace is dropped so that " python " compares equal to the entry
        // "python"; the trimmed form is also the one logged and returned.
        String cmd = command.trim();
        
        // No allowlist: nothing is permitted.
        // Allowlist present: bare-name or absolute path, must match an entry.
        String safeCommand = (effectiveAllowlist == null || effectiveAllowlist.isEmpty())
            ? null
            : resolveAllowedCommand(cmd, effectiveAllowlist);
        
        // One null covers every rejection path (no allowlist, no match, unresolvable path), so all
        // of them log the same warning and throw the same exception.
        if (safeCommand == null) {
            CFLogs.SECURITY_LOG.warn(AiUtils.getLocalizedMessage("mcp.stdio.security.warn.command.rejected", cmd));
            throw new AIExceptions.MCPStdioCommandSecurityException(
                AiUtils.getLocalizedMessage("mcp.stdio.security.error.command.not.whitelisted", cmd));
        }
        
        return safeCommand;
    }

    /**
     * Gets the effective allowlist by merging application-level and server-level lists.
     * Application-level entries come first, followed by server-level entries.
     *
     * @return merged allowlist (application first, then server), or whichever list is populated
     */
    static List<String> getEffectiveAllowlist() {
        List<String> appLevel = getAppLevelAllowlist();
        List<String> serverLevel = McpCommandAllowlist.INSTANCE.get();

        // Returning a source list directly avoids a copy; callers only read it, so the returned
        // list must not be modified.
        if (appLevel.isEmpty()) {
            return serverLevel;
        }
        if (serverLevel.isEmpty()) {
            return appLevel;
        }

        // Merge: application-level first, then server-level
        List<String> merged = new ArrayList<String>(appLevel.size() + serverLevel.size());
        merged.addAll(appLevel);
        merged.addAll(serverLevel);
        return merged;
    }

    /**
     * Gets the application-level MCP command allowlist from the current request's ApplicationSettings.
     *
     * @return the application-level allowlist, or an empty list if no settings are available
     */
    private static List<String> getAppLevelAllowlist() {
        try {
            ApplicationSettings settings = FusionContext.getApplicationSettings();
            if (settings == null) {
                return Collections.emptyList();
            }
            return settings.getMcpCommandAllowlist();
        } catch (Exception e) {
            // Fall back to empty list on any retrieval error
            return Collections.emptyList();
        }
    }


    /**
     * Resolves a command against the allowlist.
     * 
     * <p>Matching rules (uses platform-specific case sensitivity):
     * <ul>
     *   <li>Bare name entries (no path separator) → match a bare command exactly</li>
     *   <li>Absolute path entries → resolve both sides to canonical, then match</li>
     *   <li>Relative path entries → never match</li>
     * </ul>
     * 
     * @param command the command to check
     * @param whitelist list of permitted commands
     * @return the bare command or resolved canonical path if permitted, null if rejected
     */
    private static String resolveAllowedCommand(String command, List<String> whitelist) {
        boolean commandIsBare = isBareName(command);
        // Resolved once, before the loop, so the filesystem is touched at most once for the
        // command however many path entries exist; bare commands are never resolved.
        String resolvedCommand = commandIsBare ? null : resolveCanonicalPath(command);

        for (String allowed : whitelist) {
            if (allowed == null || allowed.trim().isEmpty()) {
                continue;
            }
            String allowedTrimmed = allowed.trim();

            if (isBareName(allowedTrimmed)) {
                // Bare name entries (e.g. "npm", "python") only match a bare command;
                // a command containing a path separator never matches them.
                if (commandIsBare && matches(command, allowedTrimmed)) {
                    // The bare command is returned as given, leaving the lookup of the executable
                    // to the process launcher.
                    return command;
                }
            } else {
                // Path entry: the command must have resolved to an existing absolute
                // file, and both sides are compared by canonical path.
                if (resolvedCommand == null) {
                    // A relative or nonexistent command path resolves to null and so can never
                    // match a path entry.
                    continue;
                }
                // Entries are resolved on every call, so a symlinked entry follows its current
                // target, and an entry whose file is gone simply stops matching.
                String resolvedAllowed = resolveCanonicalPath(allowedTrimmed);
                if (resolvedAllowed != null && matches(resolvedCommand, resolvedAllowed)) {
                    // The canonical path is returned instead of the caller's text, so the process
                    // is launched from the exact file that was compared.
                    return resolvedCommand;
                }
            }
        }

        return null;
    }

    /**
     * Returns true if the value looks like a bare command name (no path separator).
     * Both POSIX and Windows separators are checked so the rule holds regardless of host OS.
     */
    private static boolean isBareName(String value) {
        // Both separators count on every OS, so "bin\\tool" is a path even on Linux and can never
        // match a bare entry.
        return value.indexOf('/') < 0 && value.indexOf('\\') < 0;
    }

    /**
     * Allowed file extensions for Windows executables, tried in this order
     * when auto-resolving extensionless paths.
     */
    private static final String[] WINDOWS_EXECUTABLE_EXTENSIONS = {
        ".exe", ".cmd", ".bat", ".com"
    };

    /**
     * Canonicalizes {@code path} for comparison against whitelist entries.
     * Returns null when the path is not absolute, no file exists for it
     * (including Windows extension variants), or it cannot be resolved.
     */
    private static String resolveCanonicalPath(String path) {
        try {
            Path candidate = Paths.get(path);
            // A relative path would depend on the working directory, so it is refused rather than
            // resolved.
            if (!candidate.isAbsolute()) {
                return null;
            }

            // Removes "." and ".." segments before the existence check; toRealPath later also
            // resolves symlinks.
            Path normalized = candidate.normalize();
            Path existing = resolveExistingFile(normalized);
            if (existing == null) {
                return null;
            }

            // toRealPath follows symlinks and, on Windows, gives the on-disk case, so two
            // spellings of one file produce the same string.
            return existing.toRealPath().toString();
        } catch (InvalidPathException | IOException | SecurityException e) {
            // Include the exception type so operators can tell the failure causes apart.
            CFLogs.SECURITY_LOG.warn(AiUtils.getLocalizedMessage(
                    "mcp.stdio.security.warn.path.unresolvable",
                    path, e.getClass().getSimpleName(), e.getMessage()), e);
            // Any resolution failure is logged and treated as no match, so a bad entry or command
            // never aborts the remaining entries.
            return null;
        }
    }

    /**
     * Resolves the first existing file for {@code normalized}, returning {@code null}
     * when no file exists at any supported resolution.
     *
     * <p>On non-Windows platforms the path itself is the only candidate. On Windows, additionally tries
     * the {@link #WINDOWS_EXECUTABLE_EXTENSIONS} list <b>only when the filename has
     * no dot yet</b>. A filename with any dot already signals an intended extension
     * (e.g. {@code spawn-claude.py}, {@code node-22.0.0}); appending another
     * extension would just create {@code .py.exe} or {@code .0.0.exe}.
     * Extensionless inputs like {@code java} still resolve to {@code java.exe}.
     */
    private static Path resolveExistingFile(Path normalized) {
        if (Files.exists(normalized)) {
            return normalized;
        }

        if (!SystemInfo.isWindows()) {
            return null;
        }

        Path fileName = normalized.getFileName();
        // A null file name means a root such as "C:\\", which has no extension to add.
        if (fileName == null || fileName.toString().indexOf('.') >= 0) {
            return null;
        }

        for (String extension : WINDOWS_EXECUTABLE_EXTENSIONS) {
            // Extensions are tried in array order, so with both "tool.exe" and "tool.bat" present,
            // "tool" resolves to "tool.exe".
            Path withExtension = normalized.resolveSibling(fileName + extension);
            if (Files.exists(withExtension)) {
                return withExtension;
            }
        }

        return null;
    }

    /**
     * Platform-dependent string equality.
     *
     * <ul>
     *   <li>Windows: <b>case-insensitive</b>, since the filesystem treats
     *       {@code C:\Program Files\java.exe} and {@code C:\PROGRAM FILES\JAVA.EXE}
     *       as the same file.</li>
     *   <li>Other platforms: <b>case-sensitive</b>.</li>
     * </ul>
     */
    private static boolean matches(String a, String b) {
        // Comparison is plain text after canonicalization; on Windows, "C:\\Tools\\A.EXE" and
        // "c:\\tools\\a.exe" therefore match.
        return CASE_INSENSITIVE_MATCHING ? a.equalsIgnoreCase(b) : a.equals(b);
    }

}
