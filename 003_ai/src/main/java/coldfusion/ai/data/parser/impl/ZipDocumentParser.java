package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.parser.ExtensionDocumentParser;
import coldfusion.runtime.Struct;

/** Reads ZIP archives. */
public class ZipDocumentParser extends ExtensionDocumentParser {
    public ZipDocumentParser() {
        this(null);
    }

    public ZipDocumentParser(Struct config) {
        super(config, "zip");
    }
}
