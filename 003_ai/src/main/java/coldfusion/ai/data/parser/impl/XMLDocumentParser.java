package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.parser.ExtensionDocumentParser;
import coldfusion.runtime.Struct;

/** Reads XML. */
public class XMLDocumentParser extends ExtensionDocumentParser {
    public XMLDocumentParser() {
        this(null);
    }

    public XMLDocumentParser(Struct config) {
        super(config, "xml");
    }
}
