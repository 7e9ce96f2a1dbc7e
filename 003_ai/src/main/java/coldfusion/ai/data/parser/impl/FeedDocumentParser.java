package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.parser.ExtensionDocumentParser;
import coldfusion.runtime.Struct;

/** Reads RSS and Atom feeds. */
public class FeedDocumentParser extends ExtensionDocumentParser {
    public FeedDocumentParser() {
        this(null);
    }

    public FeedDocumentParser(Struct config) {
        super(config, "rss", "atom");
    }
}
