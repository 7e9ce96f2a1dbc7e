package coldfusion.ai.data.parser;

import coldfusion.runtime.Struct;

import java.util.Set;

/** A built-in parser: its extensions, and the settings it was made with (null for the defaults). */
public abstract class ExtensionDocumentParser implements DocumentParser {
    protected final Struct config;
    private final Set<String> extensions;

    protected ExtensionDocumentParser(Struct config, String... extensions) {
        this.config = config;
        // Set.of makes the set unmodifiable and rejects a repeated or null extension at
        // construction.
        this.extensions = Set.of(extensions);
    }

    public Set<String> getSupportedExtensions() {
        return extensions;
    }
}
