package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.parser.ExtensionDocumentParser;
import coldfusion.runtime.Struct;

/** The built-in parser type for XML: the extensions it is chosen for, and its settings. */
public class XMLDocumentParser extends ExtensionDocumentParser {
    public XMLDocumentParser() {
        // No settings: config stays null for the defaults.
        this(null);
    }

    public XMLDocumentParser(Struct config) {
        // Lower case and without the dot.
        super(config, "xml");
    }
}
