package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.parser.ExtensionDocumentParser;
import coldfusion.runtime.Struct;

/** Reads Markdown. */
public class MarkdownDocumentParser extends ExtensionDocumentParser {
    public MarkdownDocumentParser() {
        this(null);
    }

    public MarkdownDocumentParser(Struct config) {
        super(config, "md", "markdown");
    }
}
