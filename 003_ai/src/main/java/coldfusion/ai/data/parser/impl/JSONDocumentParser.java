package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.parser.ExtensionDocumentParser;
import coldfusion.runtime.Struct;

/** Reads JSON. */
public class JSONDocumentParser extends ExtensionDocumentParser {
    public JSONDocumentParser() {
        this(null);
    }

    public JSONDocumentParser(Struct config) {
        super(config, "json");
    }
}
