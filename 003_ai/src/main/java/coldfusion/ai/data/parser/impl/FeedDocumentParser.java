package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.parser.ExtensionDocumentParser;
import coldfusion.runtime.Struct;

/** The built-in parser type for RSS and Atom feeds: the extensions it is chosen for, and its settings. */
public class FeedDocumentParser extends ExtensionDocumentParser {
    public FeedDocumentParser() {
        // No settings: config stays null for the defaults.
        this(null);
    }

    public FeedDocumentParser(Struct config) {
        // Both feed formats share this parser.
        super(config, "rss", "atom");
    }
}
