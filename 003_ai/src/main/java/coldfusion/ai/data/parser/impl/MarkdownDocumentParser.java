package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.parser.ExtensionDocumentParser;
import coldfusion.runtime.Struct;

/** The built-in parser type for Markdown: the extensions it is chosen for, and its settings. */
public class MarkdownDocumentParser extends ExtensionDocumentParser {
    public MarkdownDocumentParser() {
        // No settings: config stays null for the defaults.
        this(null);
    }

    public MarkdownDocumentParser(Struct config) {
        // Both spellings of the extension map here.
        super(config, "md", "markdown");
    }
}
