package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.parser.ExtensionDocumentParser;
import coldfusion.runtime.Struct;

/** The built-in parser type for Office documents: the extensions it is chosen for, and its settings. */
public class ApachePOIDocumentParser extends ExtensionDocumentParser {
    public ApachePOIDocumentParser() {
        // No settings: config stays null for the defaults.
        this(null);
    }

    public ApachePOIDocumentParser(Struct config) {
        // Old and new Office formats of documents, spreadsheets and slides.
        super(config, "doc", "docx", "xls", "xlsx", "ppt", "pptx");
    }
}
