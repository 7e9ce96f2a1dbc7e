package coldfusion.ai.data.parser;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.log.CFLogs;
import coldfusion.util.ApplicationScopedRegistry;
import coldfusion.util.Utils;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utility class that determines appropriate file parser based on file type.
 * Uses extension mappings. Built-in parsers contribute their extensions,
 * custom parsers can override or extend these mappings.
 */
public class ParserSelector {

    // Built-in extensions map - built ONCE and NEVER changes
    private static volatile Map<String, String> BUILTIN_EXTENSION_MAP = new HashMap<String, String>();
    private static volatile boolean builtInMapBuilt = false;

    // Custom extensions map - rebuilt per Application
    private static final ApplicationScopedRegistry<String, String> CUSTOM_EXTENSION_MAP = new ApplicationScopedRegistry<String, String>();

    // Default parser for unknown extensions
    private static final String DEFAULT_PARSER = "text";

    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    static {
        // The maps are built at class load. The registry's constructor does not reference this
        // class, so calling getInstance here causes no circular initialization.
        initializeExtensionMap();
    }

    /**
     * Private constructor to prevent instantiation.
     * This is a pure utility class with only static methods.
     */
    private ParserSelector() {
        throw new UnsupportedOperationException(RAGException.getMessage("UTILITY_CLASS_NO_INSTANTIATION"));
    }

    /**
     * Determine the appropriate parser type for a given file path.
     * Analyzes the file extension and returns the parser identifier.
     * Paths without a known extension map to the default parser ("text");
     * URLs without an extension map to "tika".
     *
     * @param filePath File name (with or without path) or URL
     * @return Parser type identifier ("text", "pdf", "markdown", "tika", etc.)
     */
    public static String detectParserType(String filePath) {
        ensureInitialized();

        // Validate input
        if (filePath == null || filePath.trim().isEmpty()) {
            CFLogs.SERVER_LOG.debug("[ParserSelector] Null/empty path, using default parser: " + DEFAULT_PARSER);
            return DEFAULT_PARSER;
        }

        String path = filePath.trim();

        // Handle URLs (http://, https://)
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return detectFromUrl(path);
        }

        // Get file extension
        String extension = Utils.getExtension(path);
        // Relies on Utils.getExtension returning an empty string, never null, when the path has no
        // extension.
        if (extension.isEmpty()) {
            CFLogs.SERVER_LOG.debug("[ParserSelector] No extension found in: " + path + ", using default parser");
            return DEFAULT_PARSER;
        }

        // Map extension to parser type
        String parserType = resolveParserType(normalizeExtension(extension), DEFAULT_PARSER);

        CFLogs.SERVER_LOG.debug("[ParserSelector] Detected parser type '" + parserType +
                "' for extension '" + extension + "'");

        return parserType;
    }

    /**
     * Determine the appropriate parser type for a given Path object.
     * Convenience method that converts Path to String internally.
     *
     * @param filePath A file
     * @return Parser type identifier
     */
    public static String detectParserType(Path filePath) {
        if (filePath == null) {
            CFLogs.SERVER_LOG.debug("[ParserSelector] Null path, using default parser");
            return DEFAULT_PARSER;
        }
        return detectParserType(filePath.toString());
    }

    /**
     * Determine the appropriate parser type based on file extension.
     *
     * @param extension The file extension, with or without a leading dot
     *                  (e.g., ".pdf" or "txt").
     * @return Parser type identifier (e.g., "pdf", "text", "xml") or "text"
     *         as a default if no specific parser is recognized.
     */
    public static String detectParserTypeFromExtension(String extension) {
        String parserType = detectStrictParserFromExtension(extension);
        return parserType != null ? parserType : DEFAULT_PARSER;
    }

    /**
     * Attempt to detect a parser type based strictly on file extension.
     *
     * Unlike detectParserTypeFromExtension(String), this method returns null when:
     * - extension is null or empty
     * - no built-in or custom parser handles the normalized extension
     *
     * @param extension File extension with or without a leading dot
     * @return Parser type identifier, or null when no parser is registered for the extension
     */
    public static String detectStrictParserFromExtension(String extension) {
        // A whitespace-only extension counts as empty and returns null.
        if (extension == null || extension.trim().isEmpty()) {
            return null;
        }

        return resolveParserType(normalizeExtension(extension), null);
    }

    /**
     * Normalizes a file extension by removing a leading dot (if present)
     * and converting it to lower case.
     */
    private static String normalizeExtension(String extension) {
        if (extension == null) {
            return "";
        }
        String ext = extension.trim();
        // Only one leading dot is stripped, so "..pdf" becomes ".pdf".
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        return ext.toLowerCase();
    }

    /**
     * Resolves a parser type for a normalized extension, checking the per-Application
     * custom map first and then the immutable built-in map.
     *
     * @param normalizedExt The normalized, lower-case file extension (without a leading dot).
     * @param fallback      The value to return when no mapping exists.
     * @return The parser type, or {@code fallback} if no mapping is found.
     */
    private static String resolveParserType(String normalizedExt, String fallback) {
        // A custom mapping shadows a built-in mapping for the same extension.
        String custom = CUSTOM_EXTENSION_MAP.get(normalizedExt);
        if (custom != null) {
            return custom;
        }
        return BUILTIN_EXTENSION_MAP.getOrDefault(normalizedExt, fallback);
    }

    /**
     * Detect parser type from URL based on its path.
     *
     * @param url HTTP/HTTPS URL
     * @return Parser type based on URL pattern
     */
    private static String detectFromUrl(String url) {
        // Remove query parameters and fragments
        String cleanUrl = url;
        int queryIndex = cleanUrl.indexOf('?');
        // Because a URL here always starts with a scheme, the '?' and '#' markers are found at
        // positive indexes whenever they are present.
        if (queryIndex > 0) {
            cleanUrl = cleanUrl.substring(0, queryIndex);
        }
        int fragmentIndex = cleanUrl.indexOf('#');
        if (fragmentIndex > 0) {
            cleanUrl = cleanUrl.substring(0, fragmentIndex);
        }

        // Extract extension
        String extension = Utils.getExtension(cleanUrl);

        if (extension.isEmpty()) {
            // No extension likely HTML page -> use Tika
            CFLogs.SERVER_LOG.debug("[ParserSelector] No extension in URL, assuming HTML");
            // Callers receive "tika" for an extensionless URL only when they come through
            // detectParserType, not through the extension-only methods.
            return ParserRegistry.TIKA;
        }

        return resolveParserType(normalizeExtension(extension), DEFAULT_PARSER);
    }

    /**
     * Ensure extension mappings are lazily built.
     * Double-check locking pattern for thread safety.
     */
    private static void ensureInitialized() {
        if (!initialized.get()) {
            synchronized (ParserSelector.class) {
                if (!initialized.get()) {
                    initializeExtensionMap();
                }
            }
        }
    }

    /**
     * Initializes two separate extension maps for built-in and custom parsers.
     *
     * 1. BUILTIN_EXTENSION_MAP - Built-in parsers, built ONCE for the server lifetime
     * and immutable.
     * 2. CUSTOM_EXTENSION_MAP - Custom parsers, rebuilt per Application.
     */
    private static synchronized void initializeExtensionMap() {
        // Check if already initialized by another thread first.
        if (initialized.get()) {
            return;
        }

        CFLogs.SERVER_LOG.debug("[ParserSelector] Building extension mappings from ParserRegistry...");
        Map<String, String> newCustomMap = new HashMap<>();
        try {
            ParserRegistry registry = ParserRegistry.getInstance();

            // Build the built-in extension map only once.
            if (!builtInMapBuilt) {
                Map<String, String> newBuiltInMap = new HashMap<>();
                String[] builtInTypes = registry.getBuiltInParserTypes();
                for (String parserType : builtInTypes) {
                    processParserExtensions(registry, parserType, newBuiltInMap, false);
                }
                // Make the map immutable and assign it to the volatile field.
                BUILTIN_EXTENSION_MAP = Map.copyOf(newBuiltInMap);
                // Set once and never cleared, so later rebuilds refresh only the custom map. The
                // built-in map therefore stays as first built for the life of the server.
                builtInMapBuilt = true;
                CFLogs.SERVER_LOG.info(String.format(
                        "[ParserSelector] Built immutable built-in extension map: %d mappings from %d built-in parser(s)",
                        newBuiltInMap.size(), builtInTypes.length));
            }

            // Rebuild the custom extension map for the current Application
            // from all registered custom parsers.
            String[] customTypes = registry.getCustomParserTypes();
            for (String parserType : customTypes) {
                processParserExtensions(registry, parserType, newCustomMap, true);
            }

            // Readers running between the clear and the refill see no custom mappings and fall
            // back to the built-in map.
            CUSTOM_EXTENSION_MAP.clear();
            newCustomMap.forEach(CUSTOM_EXTENSION_MAP::put);

            // Mark that the initial setup was successful.
            initialized.set(true);
            CFLogs.SERVER_LOG.debug(String.format(
                    "[ParserSelector] Refreshed %d custom extension mapping(s) for the calling application",
                    newCustomMap.size()));

        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("[ParserSelector] Failed to initialize extension mappings: " + e.getMessage(), e);

            // The fallback applies only when the built-in map has never been built. Note that it
            // maps "md" and "markdown" to the text parser, not the markdown parser.
            if (!builtInMapBuilt) {
                Map<String, String> fallbackMap = new HashMap<>();
                fallbackMap.put("txt", "text");
                fallbackMap.put("md", "text");
                fallbackMap.put("text", "text");
                fallbackMap.put("markdown", "text");
                BUILTIN_EXTENSION_MAP = Map.copyOf(fallbackMap);
                builtInMapBuilt = true;
                CFLogs.SERVER_LOG.warn("[ParserSelector] Using fallback text-only built-in mappings");
            }

            // Mark as initialized even on failure to prevent repeated attempts.
            initialized.set(true);
        }
    }

    /**
     * Helper method to process a single parser and populate the correct extension
     * map.
     *
     * @param registry     The ParserRegistry instance.
     * @param parserType   The type of the parser to process.
     * @param extensionMap The map to add the extensions to.
     * @param isCustom     True if this is a custom parser.
     */
    private static void processParserExtensions(ParserRegistry registry, String parserType,
            Map<String, String> extensionMap, boolean isCustom) {
        try {
            // Built-in types go through createBuiltInParser so that a custom parser
            // overriding the same type is not picked up instead.
            DocumentParser parser = isCustom ? registry.createParser(parserType)
                    : registry.createBuiltInParser(parserType);

            Set<String> extensions = parser.getSupportedExtensions();
            for (String extension : extensions) {
                String normalizedExt = normalizeExtension(extension);

                // Within one map the last parser processed wins an extension. Built-in types come
                // from the concurrent map's key order, not from the order they were registered.
                if (extensionMap.containsKey(normalizedExt)) {
                    String oldParserType = extensionMap.get(normalizedExt);
                    CFLogs.SERVER_LOG.info(String.format(
                            "[ParserSelector] Extension '%s' handled by multiple parsers: '%s' → '%s' (%s %s built-in)",
                            normalizedExt, oldParserType, parserType, isCustom ? "custom overriding" : "replacing",
                            isCustom ? "" : "another"));
                }
                extensionMap.put(normalizedExt, parserType);
            }
            CFLogs.SERVER_LOG.debug(String.format("[ParserSelector] Parser '%s' (%s) registered for %d extensions: %s",
                    parserType, isCustom ? "custom" : "built-in", extensions.size(), extensions));

            // Release the temporary parser instance.
            try {
                // These instances exist only to read their extensions, so each is closed at once.
                // Close failures are ignored so they cannot drop the mappings already collected.
                parser.close();
            } catch (Exception ignore) {
                // Ignore exceptions from closing.
            }
        } catch (Exception e) {
            // A parser that fails to load contributes no extensions but does not stop the others
            // from being processed.
            CFLogs.SERVER_LOG.warn(String.format(
                    "[ParserSelector] Failed to discover extensions for %s parser '%s': %s",
                    isCustom ? "custom" : "built-in", parserType, e.getMessage()));
        }
    }

    /**
     * Rebuild extension mappings.
     * Call this if parsers are registered/unregistered at runtime.
     */
    public static void rebuildExtensionMappings() {
        CFLogs.SERVER_LOG.info("[ParserSelector] Rebuilding extension mappings...");
        // Clearing the flag first is required; otherwise initializeExtensionMap returns
        // immediately.
        initialized.set(false); // Force rebuild
        initializeExtensionMap();
    }

    static void addExtension(String parser, Set<String> exts) {
        for (String ext : exts) {
            // Writes bypass the rebuild flag, and an existing mapping for the same extension is
            // overwritten.
            CUSTOM_EXTENSION_MAP.put(normalizeExtension(ext), parser);
        }
    }

    static void remove(String parser) {
        for (String ext : CUSTOM_EXTENSION_MAP.keySet()) {
            String mappedParser = CUSTOM_EXTENSION_MAP.get(ext);
            // The match ignores case, so every extension mapped to this parser type is dropped
            // whatever its case.
            if (mappedParser != null && mappedParser.equalsIgnoreCase(parser)) {
                CUSTOM_EXTENSION_MAP.remove(ext);
            }
        }
    }

    /**
     * Get all supported file extensions (built-in + custom).
     *
     * @return Array of all registered file extensions
     */
    public static String[] getSupportedExtensions() {
        // An extension that appears in both maps is returned once.
        Set<String> all = new HashSet<>(BUILTIN_EXTENSION_MAP.keySet());
        all.addAll(CUSTOM_EXTENSION_MAP.keySet());
        return all.toArray(new String[0]);
    }

    /**
     * Check if a file extension is supported (has a registered parser).
     *
     * @param extension File extension to check
     * @return true if extension has a registered parser
     */
    public static boolean isExtensionSupported(String extension) {
        if (extension == null || extension.trim().isEmpty()) {
            return false;
        }

        String normalizedExt = normalizeExtension(extension);
        return CUSTOM_EXTENSION_MAP.containsKey(normalizedExt) || BUILTIN_EXTENSION_MAP.containsKey(normalizedExt);
    }

    /**
     * Get the default parser type used for unknown extensions.
     *
     * @return Default parser type ("text")
     */
    public static String getDefaultParserType() {
        return DEFAULT_PARSER;
    }

    /**
     * Reset the utility to re-initialize extension mappings.
     * Useful after plugin/parser discovery.
     */
    public static void reset() {
        // Only clears the flag. The actual rebuild happens lazily on the next detectParserType
        // call.
        initialized.set(false);
    }
}
