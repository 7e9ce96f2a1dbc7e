package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.parser.ExtensionDocumentParser;
import coldfusion.runtime.Struct;

/** The built-in parser type for plain text: the extensions it is chosen for, and its settings. */
public class TextDocumentParser extends ExtensionDocumentParser {
    public TextDocumentParser() {
        // No settings: config stays null for the defaults.
        this(null);
    }

    public TextDocumentParser(Struct config) {
        // Log files are read as plain text.
        super(config, "txt", "text", "log");
    }
}
