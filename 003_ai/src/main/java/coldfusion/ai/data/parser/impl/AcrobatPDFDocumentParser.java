package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.parser.ExtensionDocumentParser;
import coldfusion.runtime.Struct;

/** Reads PDF documents. */
public class AcrobatPDFDocumentParser extends ExtensionDocumentParser {
    public AcrobatPDFDocumentParser() {
        this(null);
    }

    public AcrobatPDFDocumentParser(Struct config) {
        super(config, "pdf");
    }
}
