package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.parser.ExtensionDocumentParser;
import coldfusion.runtime.Struct;

/** The built-in parser type for comma-separated values: the extensions it is chosen for, and its settings. */
public class CSVDocumentParser extends ExtensionDocumentParser {
    public CSVDocumentParser() {
        // No settings: config stays null for the defaults.
        this(null);
    }

    public CSVDocumentParser(Struct config) {
        // Lower case and without the dot.
        super(config, "csv");
    }
}
