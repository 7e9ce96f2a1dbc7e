package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.parser.ExtensionDocumentParser;
import coldfusion.runtime.Struct;

/** Reads web pages and other rich formats. */
public class ApacheTikaDocumentParser extends ExtensionDocumentParser {
    public ApacheTikaDocumentParser() {
        this(null);
    }

    public ApacheTikaDocumentParser(Struct config) {
        super(config, "html", "htm", "xhtml", "rtf", "odt", "ods", "odp", "epub");
    }
}
