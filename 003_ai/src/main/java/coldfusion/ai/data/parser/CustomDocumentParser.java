package coldfusion.ai.data.parser;

import coldfusion.runtime.Struct;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * A parser an application defines with a struct: its name, and its extensions (a list, or a
 * comma-separated string; a leading dot is dropped).
 */
public class CustomDocumentParser implements DocumentParser {
    private final Struct config;

    public CustomDocumentParser(Struct config) {
        this.config = config;
    }

    public Set<String> getSupportedExtensions() {
        return getExtensions(config);
    }

    /**
     * Read anew from the config on every call, so later changes to its extensions show up.
     */
    public static Set<String> getExtensions(Struct config) {
        Object value = config.get("extensions");
        Set<String> extensions = new LinkedHashSet<>();
        // A collection is read item by item; any other value becomes text split at commas.
        // Example: " .PDF, txt,," gives pdf and txt.
        Iterable<?> items = value instanceof Collection ? (Collection<?>) value
                : value == null ? Set.of() : Set.of(String.valueOf(value).split(","));
        for (Object item : items) {
            // Lower-cased for comparison; the dot is stripped after trimming, so " .md" becomes
            // "md".
            String ext = String.valueOf(item).trim().toLowerCase();
            if (ext.startsWith(".")) ext = ext.substring(1);
            // Blank items and a lone dot are dropped, so an empty string gives an empty set.
            if (!ext.isEmpty()) extensions.add(ext);
        }
        return extensions;
    }

    /** Makes parsers of one application-defined configuration. */
    public static class Factory implements Supplier<DocumentParser> {
        private final Struct config;

        public Factory(Struct config) {
            this.config = config;
        }

        public DocumentParser get() {
            return new CustomDocumentParser(config);
        }
    }
}
