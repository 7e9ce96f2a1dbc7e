package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.parser.ExtensionDocumentParser;
import coldfusion.runtime.Struct;

/** The built-in parser type for Java properties: the extensions it is chosen for, and its settings. */
public class PropertiesDocumentParser extends ExtensionDocumentParser {
    public PropertiesDocumentParser() {
        // No settings: config stays null for the defaults.
        this(null);
    }

    public PropertiesDocumentParser(Struct config) {
        // Lower case and without the dot.
        super(config, "properties");
    }
}
