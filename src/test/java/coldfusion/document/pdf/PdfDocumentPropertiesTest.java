package coldfusion.document.pdf;

import coldfusion.document.DocumentPageLayout;
import coldfusion.document.pdf.core.PdfPermissions;
import coldfusion.document.spi.DocumentWriter;
import com.lowagie.text.PageSize;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import org.junit.jupiter.api.Test;

import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class PdfDocumentPropertiesTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private PdfDocumentProperties properties(String permissions) throws Exception {
        PdfDocumentProperties props = new PdfDocumentProperties(new DocumentPageLayout(PageSize.A4, 36, 36, 36, 36), out);
        props.setUserPassword("user");
        props.setOwnerPassword("owner");
        props.setPdfPermission(new PdfPermissions(permissions));
        return props;
    }

    private void write(PdfDocumentProperties props) throws Exception {
        DocumentWriter writer = props.getWriter();
        assertSame(writer, props.getWriter());
        Graphics2D g = writer.createGraphics();
        g.drawString("Hello PDF", 72, 72);
        g.dispose();
        props.close();
    }

    @Test
    void encryptedPdfOpensWithItsPassword() throws Exception {
        PdfDocumentProperties props = properties("AllowPrinting, AllowCopy");
        props.setPreference(new PdfViewerPreferences(PdfWriter.HideToolbar));
        props.setEncryption("128-BIT");
        write(props);
        assertEquals("pdf", props.getFormat());
        assertThrows(BadPasswordException.class, () -> new PdfReader(out.toByteArray()));
        PdfReader reader = new PdfReader(out.toByteArray(), "user".getBytes());
        assertTrue(reader.isEncrypted());
        assertEquals(PdfWriter.ALLOW_COPY, reader.getPermissions() & PdfWriter.ALLOW_COPY);
        assertEquals(0, reader.getPermissions() & PdfWriter.ALLOW_MODIFY_CONTENTS);
        assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).contains("Hello PDF"));
        PdfDictionary prefs = reader.getCatalog().getAsDict(PdfName.VIEWERPREFERENCES);
        assertEquals(com.lowagie.text.pdf.PdfBoolean.PDFTRUE, prefs.get(PdfName.HIDETOOLBAR));
    }

    @Test
    void fortyBitRefusesWhatItCannotExpress() throws Exception {
        properties("AllowPrinting").setEncryption("40-bit");
        assertThrows(InvalidEncryptionPermission.class, () -> properties("AllowFillIn").setEncryption("40-bit"));
        assertThrows(InvalidEncryptionPermission.class, () -> properties("AllowDegradedPrinting").setEncryption("40-bit"));
        assertThrows(IllegalArgumentException.class, () -> properties("").setEncryption("256-bit"));
        assertThrows(IllegalArgumentException.class, () -> new PdfPermissions("AllowEverything"));
        PdfDocumentProperties plain = properties("");
        plain.setEncryption("none");
        write(plain);
        assertFalse(new PdfReader(out.toByteArray()).isEncrypted());
    }
}
