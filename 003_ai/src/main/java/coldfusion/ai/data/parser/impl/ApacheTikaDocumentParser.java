package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.parser.ExtensionDocumentParser;
import coldfusion.runtime.Struct;

/** The built-in parser type for web pages and other rich formats: the extensions it is chosen for, and its settings. */
public class ApacheTikaDocumentParser extends ExtensionDocumentParser {
    public ApacheTikaDocumentParser() {
        // No settings: config stays null for the defaults.
        this(null);
    }

    public ApacheTikaDocumentParser(Struct config) {
        // Each extension must appear only once, or Set.of throws.
        super(config, "html", "htm", "xhtml", "rtf", "odt", "ods", "odp", "epub");
    }
}
