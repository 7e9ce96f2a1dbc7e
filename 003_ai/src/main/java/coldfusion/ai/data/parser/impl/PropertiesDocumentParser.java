package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.parser.ExtensionDocumentParser;
import coldfusion.runtime.Struct;

/** Reads Java properties. */
public class PropertiesDocumentParser extends ExtensionDocumentParser {
    public PropertiesDocumentParser() {
        this(null);
    }

    public PropertiesDocumentParser(Struct config) {
        super(config, "properties");
    }
}
