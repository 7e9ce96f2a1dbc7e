package coldfusion.ai.data.parser;

import java.util.Set;

/** Reads documents of some kinds, named by their file extensions, for retrieval. */
public interface DocumentParser {
    /** The extensions (without the dot) of the documents this parser reads. */
    Set<String> getSupportedExtensions();

    /** Releases what the parser holds; the built-in parsers hold nothing between documents. */
    default void close() {
    }
}
