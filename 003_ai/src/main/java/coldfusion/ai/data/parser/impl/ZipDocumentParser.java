package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.parser.ExtensionDocumentParser;
import coldfusion.runtime.Struct;

/** The built-in parser type for ZIP archives: the extensions it is chosen for, and its settings. */
public class ZipDocumentParser extends ExtensionDocumentParser {
    public ZipDocumentParser() {
        // No settings: config stays null for the defaults.
        this(null);
    }

    public ZipDocumentParser(Struct config) {
        // Lower case and without the dot.
        super(config, "zip");
    }
}
