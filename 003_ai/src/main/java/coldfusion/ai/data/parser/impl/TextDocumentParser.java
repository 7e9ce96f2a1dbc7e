package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.parser.ExtensionDocumentParser;
import coldfusion.runtime.Struct;

/** Reads plain text. */
public class TextDocumentParser extends ExtensionDocumentParser {
    public TextDocumentParser() {
        this(null);
    }

    public TextDocumentParser(Struct config) {
        super(config, "txt", "text", "log");
    }
}
