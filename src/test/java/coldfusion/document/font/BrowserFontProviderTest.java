package coldfusion.document.font;

import com.lowagie.text.FontFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Font;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class BrowserFontProviderTest {
    private static Path copy(String font, Path dir) throws Exception {
        Path file = dir.resolve(font);
        try (InputStream in = BrowserFontProviderTest.class.getResourceAsStream("/liberation/" + font)) {
            Files.copy(in, file);
        }
        return file;
    }

    @Test
    void fontsFromTheJvmAndFromRegisteredFiles(@TempDir Path dir) throws Exception {
        FontFactory.register(copy("LiberationSans-Regular.ttf", dir).toString());
        FontFactory.register(copy("LiberationSans-Bold.ttf", dir).toString());
        Path broken = copy("LiberationMono-Regular.ttf", dir);
        FontFactory.register(broken.toString());
        BrowserFontProvider provider = BrowserFontProvider.getInstance();

        assertEquals("DejaVu Sans", provider.getFont("DejaVu Sans", Font.PLAIN, 12).getFamily());
        Font liberation = provider.getFont("Liberation Sans", Font.BOLD, 14);
        assertEquals("Liberation Sans", liberation.getFamily());
        assertEquals(Font.BOLD, liberation.getStyle());
        assertEquals("Liberation Sans Bold", liberation.getFontName());
        assertEquals(14, liberation.getSize());
        assertEquals(10, provider.getFont("liberation sans", Font.PLAIN, 10).getSize());
        assertNull(provider.getFont("No Such Family", Font.PLAIN, 10));

        assertTrue(provider.isFamilySupported("LIBERATION SANS"));
        assertTrue(Arrays.asList(provider.getFontFamilies()).contains("liberation sans"));
        assertFalse(provider.isFamilySupported("helvetica"));
        assertTrue(provider.getFontMetrics(liberation).stringWidth("Hello") > 0);

        Files.write(broken, new byte[] { 1, 2, 3 });
        DocumentFontException e = assertThrows(DocumentFontException.class, () -> provider.getFont("Liberation Mono", Font.PLAIN, 10));
        assertEquals(broken.toString(), e.path);
        assertTrue(e.getMessage().contains(broken.toString()));
    }
}
