package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.parser.ExtensionDocumentParser;
import coldfusion.runtime.Struct;

/** Reads comma-separated values. */
public class CSVDocumentParser extends ExtensionDocumentParser {
    public CSVDocumentParser() {
        this(null);
    }

    public CSVDocumentParser(Struct config) {
        super(config, "csv");
    }
}
