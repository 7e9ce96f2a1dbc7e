/*
 * Tests how document parsers are chosen and built. ParserSelector maps a path string, a Path or a
 * URL to a parser type by its extension. The shared ParserRegistry singleton creates parsers by
 * type and keeps custom parsers for each application. The custom-parser steps first make a
 * FusionContext with an application path current, and leave clears it after every test so no
 * application carries into the next.
 */
package coldfusion.ai.data.parser;

import coldfusion.ai.data.parser.impl.ApacheTikaDocumentParser;
import coldfusion.ai.data.parser.impl.CSVDocumentParser;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ParserRegistryTest {
    private final ParserRegistry registry = ParserRegistry.getInstance();

    private static void inApplication(String root) {
        FusionContext context = new FusionContext();
        context.setApplicationPath(root);
        FusionContext.setCurrent(context);
    }

    @AfterEach
    void leave() {
        FusionContext.setCurrent(null);
    }

    @Test
    void selectsParsersByExtension() {
        // Extensions match without regard to case, so Report.PDF selects pdf.
        assertEquals("pdf", ParserSelector.detectParserType("/docs/Report.PDF"));
        assertEquals("poi", ParserSelector.detectParserType("budget.xlsx"));
        assertEquals("markdown", ParserSelector.detectParserType(Path.of("notes", "README.md")));
        // The query ?page=2 and the fragment #top are dropped before the extension is read, so
        // data.csv still selects csv. A URL path with no extension selects tika.
        assertEquals("csv", ParserSelector.detectParserType("https://example.test/data.csv?page=2#top"));
        assertEquals("tika", ParserSelector.detectParserType("https://example.test/articles/page"));
        // The dot in the directory name docs.d is not read as an extension. A file with no
        // extension, an unknown extension or null all fall back to text.
        assertEquals("text", ParserSelector.detectParserType("/docs.d/LICENSE"));
        assertEquals("text", ParserSelector.detectParserType("archive.unknown"));
        assertEquals("text", ParserSelector.detectParserType((String) null));
        assertEquals("feed", ParserSelector.detectParserTypeFromExtension(".RSS"));
        // The strict lookup gives null for an unknown extension instead of a fallback type.
        assertNull(ParserSelector.detectStrictParserFromExtension("unknown"));

        // Every built-in type has its own extensions.
        Set<String> seen = new HashSet<>();
        for (String type : registry.getBuiltInParserTypes()) {
            DocumentParser parser = registry.createParser(type);
            assertFalse(parser.getSupportedExtensions().isEmpty(), type);
            for (String ext : parser.getSupportedExtensions()) assertTrue(seen.add(ext), ext);
        }
        assertEquals(11, registry.getBuiltInParserCount());
    }

    @Test
    void createsParsersAndRejectsUnknownTypes() {
        Struct config = new Struct();
        config.put("delimiter", ";");
        // The type name is trimmed and matched without regard to case, so " CSV " builds a CSV
        // parser.
        assertInstanceOf(CSVDocumentParser.class, registry.createParser(" CSV ", config));
        assertInstanceOf(ApacheTikaDocumentParser.class, registry.createParser("tika"));
        assertEquals("The parser type nope is not registered.",
                assertThrows(RAGException.class, () -> registry.createParser("nope")).getMessage());
        assertEquals("The parser type must not be empty.", assertThrows(RAGException.class, () -> registry.createParser(null)).getMessage());
        // A built-in type cannot be unregistered.
        assertThrows(IllegalStateException.class, () -> registry.unregister("pdf"));
    }

    @Test
    void customParsersBelongToTheirApplication() {
        inApplication("/apps/docs");
        Struct config = new Struct();
        config.put("name", "Design docs");
        Array extensions = new Array();
        extensions.add(".DDOC");
        extensions.add("pdf");
        config.put("extensions", extensions);
        // Extensions are normalised, so .DDOC is stored as ddoc.
        registry.registerCustomParser("design", config);
        assertEquals("design", ParserSelector.detectParserType("spec.ddoc"));
        assertEquals("design", ParserSelector.detectParserType("spec.pdf"), "a custom mapping shadows the built-in one");
        assertEquals(Set.of("ddoc", "pdf"), registry.createParser("design").getSupportedExtensions());
        assertTrue(registry.isCustomParser("design"));

        inApplication("/apps/other");
        // Another application path sees neither the custom type nor its pdf override.
        assertEquals("text", ParserSelector.detectParserType("spec.ddoc"));
        assertEquals("pdf", ParserSelector.detectParserType("spec.pdf"));
        assertFalse(registry.isCustomParser("design"));

        inApplication("/apps/docs");
        // Returns true when it removes the type, and the built-in pdf mapping comes back. The
        // repeat call below returns false.
        assertTrue(registry.unregister("design"));
        assertEquals("text", ParserSelector.detectParserType("spec.ddoc"));
        assertEquals("pdf", ParserSelector.detectParserType("spec.pdf"));
        assertFalse(registry.unregister("design"));
        assertThrows(IllegalArgumentException.class, () -> registry.registerCustomParser("x", null));
        // The registry is a singleton, so the test removes its own parser and leaves no custom
        // parser behind.
        assertEquals(0, registry.getCustomParserCount());
    }
}
