package coldfusion.ai.data.parser;

import coldfusion.ai.data.parser.impl.AcrobatPDFDocumentParser;
import coldfusion.ai.data.parser.impl.ApachePOIDocumentParser;
import coldfusion.ai.data.parser.impl.ApacheTikaDocumentParser;
import coldfusion.ai.data.parser.impl.CSVDocumentParser;
import coldfusion.ai.data.parser.impl.FeedDocumentParser;
import coldfusion.ai.data.parser.impl.JSONDocumentParser;
import coldfusion.ai.data.parser.impl.MarkdownDocumentParser;
import coldfusion.ai.data.parser.impl.PropertiesDocumentParser;
import coldfusion.ai.data.parser.impl.TextDocumentParser;
import coldfusion.ai.data.parser.impl.XMLDocumentParser;
import coldfusion.ai.data.parser.impl.ZipDocumentParser;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;
import coldfusion.util.ApplicationScopedRegistry;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Registry that manages document parser registration.
 * Provides a centralized registry for registering and retrieving document parsers,
 * enabling flexible parser selection based on file types.
 */
public class ParserRegistry {

    // Singleton instance
    private static final ParserRegistry INSTANCE = new ParserRegistry();

    // Type constants
    public static final String        CSV                  = "csv";
    public static final String        PDF                  = "pdf";
    public static final String        ZIP                  = "zip";
    public static final String        MARKDOWN             = "markdown";
    public static final String        TEXT                 = "text";
    public static final String        POI                  = "poi";
    public static final String        TIKA                 = "tika";
    public static final String        JSON                 = "json";
    public static final String        XML                  = "xml";
    public static final String        FEED                 = "feed";
    public static final String        PROPERTIES           = "properties";

    private final Map<String, Supplier<DocumentParser>> builtInParsers;
    private final ApplicationScopedRegistry<String, Supplier<DocumentParser>> customParsers;

    private ParserRegistry() {
        // A concurrent map is used so readers can look up factories while registerBuiltIn writes.
        builtInParsers = new ConcurrentHashMap<String, Supplier<DocumentParser>>();
        customParsers = new ApplicationScopedRegistry<String, Supplier<DocumentParser>>();
        registerBuiltInParsers();
    }

    /**
     * Get the singleton instance.
     *
     * @return The ParserRegistry instance
     */
    public static ParserRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Register a parser with a factory function.
     *
     * @param type The parser type identifier (e.g., "csv", "pdf", "markdown")
     * @param factory Supplier that creates new parser instances
     * @throws IllegalArgumentException if type or factory is null
     */
    public void register(String type, Supplier<DocumentParser> factory) {
        // Whitespace-only types are rejected here because after trimming they would normalize to
        // an empty key.
        if (type == null || type.trim().isEmpty()) {
            throw new IllegalArgumentException(RAGException.getMessage("PARSER_TYPE_NULL"));
        }
        if (factory == null) {
            throw new IllegalArgumentException(RAGException.getMessage("PARSER_FACTORY_CANNOT_BE_NULL"));
        }

        String normalizedType = type.trim().toLowerCase();

        // Log when overriding an existing custom or built-in parser
        if (customParsers.containsKey(normalizedType)) {
            CFLogs.SERVER_LOG.warn("[ParserRegistry] Overriding existing custom parser: " + normalizedType);
        }
        else if (builtInParsers.containsKey(normalizedType)) {
            CFLogs.SERVER_LOG.info("[ParserRegistry] Custom parser overriding built-in parser: " + normalizedType);
        }

        // Keys are stored trimmed and lower-cased, so " CSV " and "csv" name the same entry. Every
        // lookup in this class normalizes the same way.
        customParsers.put(normalizedType, factory);
        CFLogs.SERVER_LOG.debug("[ParserRegistry] Registered custom parser: " + normalizedType);
    }

    private void registerBuiltIn(String type, Supplier<DocumentParser> factory) {
        String normalizedType = type.trim().toLowerCase();
        builtInParsers.put(normalizedType, factory);
        CFLogs.SERVER_LOG.debug("[ParserRegistry] Registered built-in parser: " + normalizedType);
    }

    public void registerCustomParser(String type, Struct config) {
        if (type == null || type.trim().isEmpty()) {
            throw new IllegalArgumentException("Parser type cannot be null or empty");
        }

        if (config == null) {
            throw new IllegalArgumentException("Parser configuration cannot be null");
        }

        String normalizedType = type.trim().toLowerCase();

        // Create factory that will create instances with this config
        CustomDocumentParser.Factory factory = new CustomDocumentParser.Factory(config);

        // Register using existing method (this handles override warnings)
        register(normalizedType, factory);
        // Extensions are written straight into the selector's custom map, so detection picks up
        // the new type without waiting for a rebuild. The config's extensions overwrite any
        // earlier mapping for the same extension.
        ParserSelector.addExtension(normalizedType, CustomDocumentParser.getExtensions(config));

        CFLogs.SERVER_LOG.info(String.format("[ParserRegistry] Registered custom CFML parser: type=%s, name=%s", normalizedType,
                config.containsKey("name") ? config.get("name") : "Unknown"));
    }

    /**
     * Unregister a custom parser.
     * Built-in parsers cannot be unregistered.
     *
     * @param type The parser type to unregister
     * @return true if parser was removed, false if not found
     * @throws IllegalStateException if type names a built-in parser
     */
    public boolean unregister(String type) {
        if (type == null || type.trim().isEmpty()) {
            return false;
        }

        String normalizedType = type.trim().toLowerCase();

        // Only allow unregistering custom parsers
        boolean removed = customParsers.remove(normalizedType) != null;

        if (removed) {
            // Clean up extension mappings
            ParserSelector.remove(normalizedType);
            // Unlike the remove above, which edits only the extension map, this clears the
            // initialized flag. The next detection then rebuilds the custom extension map from the
            // custom parsers that remain.
            ParserSelector.reset();

            CFLogs.SERVER_LOG.info("[ParserRegistry] Unregistered custom parser: " + normalizedType);
        }
        else if (builtInParsers.containsKey(normalizedType)) {
            // Reached only when no custom parser was removed. If a custom parser overrides a
            // built-in type, the first call removes the override and returns true, leaving the
            // built-in in place; a second call for the same type then throws.
            throw new IllegalStateException("Cannot remove built-in parser: " + normalizedType);
        }

        return removed;
    }

    /**
     * Create a parser instance for the specified type.
     *
     * @param type The parser type identifier
     * @return A new parser instance
     * @throws RAGException if type is null or empty, the parser type is unknown or instantiation fails
     */
    public DocumentParser createParser(String type) {
        // Equivalent to passing an empty config: only the registered factories are consulted.
        return createParser(type, null);
    }

    /**
     * Create a parser instance for the specified type with configuration.
     * Built-in types are created with their configuration constructors when a config is given.
     *
     * @param type The parser type identifier
     * @param config Configuration struct (can be null)
     * @return A new parser instance
     * @throws RAGException if type is null or empty, the parser type is unknown or instantiation fails
     */
    public DocumentParser createParser(String type, Struct config) {
        if (type == null || type.trim().isEmpty()) {
            throw new RAGException(RAGException.getMessage("PARSER_TYPE_NULL"));
        }

        String normalizedType = type.trim().toLowerCase();

        // Try to create parser with configuration if provided
        boolean hasConfig = config != null && !config.isEmpty();

        // A non-empty config is matched against built-in type names before custom parsers are
        // checked. A custom parser registered under a built-in name, such as "csv", is therefore
        // bypassed whenever a config is passed, and the built-in config constructor is used.
        if (hasConfig) {
            // Try to create parser with config constructor
            try {
                DocumentParser parser = createParserWithConfig(normalizedType, config);
                if (parser != null) {
                    return parser;
                }
            }
            catch (Exception e) {
                CFLogs.SERVER_LOG.debug("[ParserRegistry] Failed to create parser with config for type: " + normalizedType +
                        ", falling back to default constructor. Error: " + e.getMessage());
                // The exception is rethrown, so a failing config constructor never falls through
                // to the no-arg factory below. Only a null result (a type that is not built-in)
                // continues to the factory lookup.
                throw e;
            }
        }

        // Fall back to default constructor
        // Check custom parsers first (they can override built-in)
        Supplier<DocumentParser> factory = customParsers.get(normalizedType);

        // Fall back to built-in parsers
        if (factory == null) {
            factory = builtInParsers.get(normalizedType);
        }

        if (factory == null) {
            throw new RAGException(RAGException.getMessage("PARSER_TYPE_UNKNOWN", normalizedType));
        }

        try {
            DocumentParser parser = factory.get();
            if (parser == null) {
                throw new RAGException(RAGException.getMessage("PARSER_FACTORY_NULL", normalizedType));
            }
            return parser;
        }
        catch (Exception e) {
            // Every failure is wrapped as PARSER_CREATE_FAILED, including the RAGException thrown
            // just above for a null factory result. The caller sees the original message only
            // inside the wrapped text.
            throw new RAGException(RAGException.getMessage("PARSER_CREATE_FAILED", normalizedType, e.getMessage()), e);
        }
    }

    /**
     * Creates a built-in parser instance without checking the custom parser overrides.
     * This is package-private to be used only by ParserSelector during its
     * initialization to ensure it can build the default extension map.
     *
     * @param type The built-in parser type identifier.
     * @return A new parser instance.
     */
    DocumentParser createBuiltInParser(String type) {
        // A null type is not rejected up front. It produces PARSER_TYPE_UNKNOWN with a null type
        // in the message.
        String normalizedType = type == null ? null : type.trim().toLowerCase();
        Supplier<DocumentParser> factory = normalizedType == null ? null : builtInParsers.get(normalizedType);

        if (factory == null) {
            throw new RAGException(RAGException.getMessage("PARSER_TYPE_UNKNOWN", normalizedType));
        }

        DocumentParser parser = factory.get();
        if (parser == null)
            throw new RAGException(RAGException.getMessage("PARSER_FACTORY_NULL", normalizedType));
        return parser;
    }

    /**
     * Create a parser instance using configuration.
     * Uses the constructors of the built-in parsers that accept struct configuration.
     *
     * @param type Normalized parser type
     * @param config Configuration struct
     * @return Parser instance or null if config constructor not supported
     */
    private DocumentParser createParserWithConfig(String type, Struct config) {
        switch (type) {
            case CSV:
                return new CSVDocumentParser(config);

            case PDF:
                return new AcrobatPDFDocumentParser(config);

            case ZIP:
                return new ZipDocumentParser(config);

            case MARKDOWN:
                return new MarkdownDocumentParser(config);

            case TEXT:
                return new TextDocumentParser(config);

            case POI:
                return new ApachePOIDocumentParser(config);

            case TIKA:
                return new ApacheTikaDocumentParser(config);

            case JSON:
                return new JSONDocumentParser(config);

            case XML:
                return new XMLDocumentParser(config);

            case FEED:
                return new FeedDocumentParser(config);

            case PROPERTIES: {
                return new PropertiesDocumentParser(config);
            }

        }

        // Custom and unknown types reach here. The null tells createParser to continue with the
        // factory lookup, where an unknown type ends in PARSER_TYPE_UNKNOWN.
        return null; // Custom parsers don't support config
    }

    /**
     * Check if a parser type is registered (either built-in or custom).
     *
     * @param type The parser type to check
     * @return true if the parser type is registered
     */
    public boolean isRegistered(String type) {
        if (type == null || type.trim().isEmpty()) {
            return false;
        }

        String normalizedType = type.trim().toLowerCase();
        return customParsers.containsKey(normalizedType) || builtInParsers.containsKey(normalizedType);
    }

    /**
     * Get all registered parser types (both built-in and custom).
     *
     * @return Array of all registered parser types
     */
    public String[] getRegisteredTypes() {
        // Create a Set for efficient distinct operation
        Set<String> allTypes = new HashSet<String>();
        allTypes.addAll(builtInParsers.keySet());
        // The set collapses a custom type that overrides a built-in one. For example, 11 built-ins
        // plus a custom "csv" yields 11 types, not 12.
        allTypes.addAll(customParsers.keySet());

        // Convert to array
        return allTypes.toArray(new String[0]);
    }

    /**
     * Get the count of all registered parsers (built-in + custom).
     *
     * @return Total number of registered parsers
     */
    public int getParserCount() {
        // Create a Set for efficient distinct operation
        Set<String> allTypes = new HashSet<String>();
        allTypes.addAll(builtInParsers.keySet());
        // Counts distinct names, matching getRegisteredTypes, so an override does not add to the
        // total.
        allTypes.addAll(customParsers.keySet());
        return allTypes.size();
    }

    /**
     * Get all custom (user-registered) parser types.
     *
     * @return Array of custom parser type identifiers
     */
    public String[] getCustomParserTypes() {
        return customParsers.keySet()
                .toArray(new String[0]);
    }

    /**
     * Get all built-in parser types.
     *
     * @return Array of built-in parser type identifiers
     */
    public String[] getBuiltInParserTypes() {
        return builtInParsers.keySet()
                .toArray(new String[0]);
    }

    /**
     * Get the count of custom parsers only.
     *
     * @return Number of custom parsers
     */
    public int getCustomParserCount() {
        return customParsers.size();
    }

    /**
     * Get the count of built-in parsers only.
     *
     * @return Number of built-in parsers
     */
    public int getBuiltInParserCount() {
        return builtInParsers.size();
    }

    /**
     * Check if a parser type is a custom parser (not built-in).
     *
     * @param type Parser type to check
     * @return true if it's a custom parser, false otherwise
     */
    public boolean isCustomParser(String type) {
        if (type == null || type.trim().isEmpty()) {
            return false;
        }

        // Normalized the same way as register, so the lookup is case-insensitive.
        return customParsers.containsKey(type.trim()
                .toLowerCase());
    }

    /**
     * Check if a parser type overrides a built-in parser.
     *
     * @param type Parser type to check
     * @return true if it overrides a built-in parser, false otherwise
     */
    public boolean isOverridingBuiltIn(String type) {
        if (type == null || type.trim().isEmpty())
            return false;

        String normalizedType = type.trim().toLowerCase();
        return customParsers.containsKey(normalizedType) && builtInParsers.containsKey(normalizedType);
    }

    private void registerBuiltInParsers() {
        // Register all built-in parsers with their factories
        registerBuiltIn(TEXT, TextDocumentParser::new);
        registerBuiltIn(PDF, AcrobatPDFDocumentParser::new);
        registerBuiltIn(POI, ApachePOIDocumentParser::new);
        registerBuiltIn(ZIP, ZipDocumentParser::new);
        registerBuiltIn(TIKA, ApacheTikaDocumentParser::new);
        registerBuiltIn(MARKDOWN, MarkdownDocumentParser::new);
        registerBuiltIn(CSV, CSVDocumentParser::new);
        registerBuiltIn(JSON, JSONDocumentParser::new);
        registerBuiltIn(XML, XMLDocumentParser::new);
        registerBuiltIn(FEED, FeedDocumentParser::new);
        registerBuiltIn(PROPERTIES, PropertiesDocumentParser::new);

        CFLogs.SERVER_LOG.info("[ParserRegistry] Initialized with " + builtInParsers.size() + " built-in parser(s)");
    }

    /**
     * Reset the registry to default state.
     * Removes all custom parsers while keeping built-in parsers.
     */
    public void resetCustomParsers() {
        // Clear custom parsers
        int count = customParsers.size();
        customParsers.clear();

        // Reset parser detection
        ParserSelector.reset();

        CFLogs.SERVER_LOG.info("[ParserRegistry] Reset " + count + " custom parser(s), " + builtInParsers.size() +
                               " built-in parsers remain");
    }

    void resetToDefaults() {
        // Clear all registered parsers
        customParsers.clear();
        // The built-in map is emptied and immediately refilled from the same fixed list. The
        // selector's built-in extension map is not rebuilt, because its builtInMapBuilt flag stays
        // set.
        builtInParsers.clear();

        // Re-register built-in parsers
        registerBuiltInParsers();

        // Reset parser detection
        ParserSelector.reset();

        CFLogs.SERVER_LOG.info("[ParserRegistry] Reset to default parsers");
    }
}
