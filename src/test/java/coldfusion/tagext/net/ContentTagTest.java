/*
 * Runs ContentTag against a NeoPageContext whose HttpServletResponse is a dynamic proxy. Bytes
 * written to its output stream collect in body, its writer appends to written, and each
 * setContentType is recorded in response; every other response call returns null. Setup writes
 * "earlier output" into the page buffer, so tests can tell whether the tag reset it before sending
 * content.
 */
package coldfusion.tagext.net;

import coldfusion.runtime.AbortException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.tagext.InvalidTagAttributeException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.tagext.Tag;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ContentTagTest {
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final StringWriter written = new StringWriter();
    private final Map<String, Object> response = new HashMap<>();
    private NeoPageContext pc;

    @BeforeEach
    void page() throws Exception {
        // page() is also called inside a test, so the shared byte buffer is cleared to hold only
        // the next tag's output.
        body.reset();
        ServletOutputStream stream = new ServletOutputStream() {
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener l) { }
            public void write(int b) { body.write(b); }
        };
        HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { HttpServletResponse.class }, (p, m, a) -> switch (m.getName()) {
                    case "getOutputStream" -> stream;
                    case "getWriter" -> new PrintWriter(written, true);
                    case "setContentType" -> response.put("type", a[0]);
                    default -> null;
                });
        pc = new NeoPageContext();
        pc.initialize(null, null, resp, null, false, 0, false);
        pc.getOut().write("earlier output");
    }

    private ContentTag tag() {
        ContentTag tag = new ContentTag();
        tag.setPageContext(pc);
        return tag;
    }

    @Test
    void streamsFilesAndBytesThenAborts(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("report.pdf"), "%PDF-1.4 data".getBytes());
        ContentTag tag = tag();
        // The spaces around the path show that the file attribute is trimmed.
        tag.setFile(" " + file + " ");
        tag.setDeletefile(true);
        // Sending content ends the page by throwing AbortException after the file has been written
        // out.
        assertThrows(AbortException.class, tag::doStartTag);
        assertEquals("%PDF-1.4 data", body.toString());
        // With no type given, the type comes from the ".pdf" extension.
        assertEquals("application/pdf", response.get("type"));
        // deletefile removes the file once it has been sent.
        assertFalse(Files.exists(file));
        // The page's buffered output was reset and is not sent after the content.
        pc.flushOutput();
        assertEquals("", written.toString());

        // Gives the second tag a fresh context and an empty body buffer.
        page();
        ContentTag bytes = tag();
        bytes.setType("image/png\r\nX-Injected: 1");
        bytes.setVariable(new byte[] { 1, 2, 3 });
        assertThrows(AbortException.class, bytes::doStartTag);
        assertArrayEquals(new byte[] { 1, 2, 3 }, body.toByteArray());
        // Carriage return and line feed are dropped from the type, so it cannot start a second
        // header line.
        assertEquals("image/pngX-Injected: 1", response.get("type"));
    }

    @Test
    void typeOnlySetsTheContentTypeAndThePageGoesOn() throws Exception {
        ContentTag tag = tag();
        tag.setType("text/plain; charset=UTF-8");
        tag.setReset(false);
        // With only a type and reset false, the tag sets the header and lets the page go on.
        assertEquals(Tag.EVAL_PAGE, tag.doStartTag());
        assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
        assertEquals("text/plain; charset=UTF-8", response.get("type"));
        pc.flushOutput();
        // reset false keeps the earlier buffered output, unlike the file case above.
        assertEquals("earlier output", written.toString());
    }

    @Test
    void errors() {
        ContentTag missing = tag();
        missing.setFile("/no/such/file.txt");
        // The message names the missing path.
        assertTrue(assertThrows(ContentTag.FileNotFoundException.class, missing::doStartTag).getMessage().contains("/no/such/file.txt"));
        ContentTag charset = tag();
        charset.setType("text/html; charset=NO-SUCH-CHARSET");
        InvalidTagAttributeException bad = assertThrows(ContentTag.UnsupportedCharsetException.class, charset::doStartTag);
        assertEquals("The charset NO-SUCH-CHARSET is not supported.", bad.getMessage());
        // The type without its charset part was set even though the charset was refused.
        assertEquals("text/html", response.get("type"));
        // A string is refused by the setter itself, while the byte array above is taken.
        assertThrows(ContentTag.UnsupportedVariableTypeException.class, () -> tag().setVariable("text"));
    }
}
