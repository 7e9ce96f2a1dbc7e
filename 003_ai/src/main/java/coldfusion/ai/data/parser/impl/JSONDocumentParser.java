package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.parser.ExtensionDocumentParser;
import coldfusion.runtime.Struct;

/** The built-in parser type for JSON: the extensions it is chosen for, and its settings. */
public class JSONDocumentParser extends ExtensionDocumentParser {
    public JSONDocumentParser() {
        // No settings: config stays null for the defaults.
        this(null);
    }

    public JSONDocumentParser(Struct config) {
        // Lower case and without the dot.
        super(config, "json");
    }
}
