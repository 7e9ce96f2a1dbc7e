package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.parser.ExtensionDocumentParser;
import coldfusion.runtime.Struct;

/** The built-in parser type for PDF documents: the extensions it is chosen for, and its settings. */
public class AcrobatPDFDocumentParser extends ExtensionDocumentParser {
    public AcrobatPDFDocumentParser() {
        // No settings: config stays null, which stands for the defaults.
        this(null);
    }

    public AcrobatPDFDocumentParser(Struct config) {
        // The one extension, lower case and without the dot.
        super(config, "pdf");
    }
}
