/*
 * Collects a remote-development reply in memory and writes it to the servlet response only when
 * send is called, so nothing reaches the client while a command is still adding entries.
 */
package coldfusion.rds;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** A remote-development reply: ordered entries, each sent as its length in bytes, a colon, and its bytes. */
public class RdsResponse {
    private final HttpServletResponse response;
    private final ByteArrayOutputStream entries = new ByteArrayOutputStream();

    public RdsResponse(HttpServletResponse response) {
        this.response = response;
    }

    public HttpServletResponse getHttpServletResponse() {
        return response;
    }

    public void addMetaData(String entry) {
        addMetaData(entry.getBytes(StandardCharsets.UTF_8));
    }

    public void addMetaData(byte[] entry) {
        // The length prefix counts bytes, not characters: "héllo" is 6 bytes in UTF-8, so it is
        // written as 6:héllo.
        entries.writeBytes((entry.length + ":").getBytes(StandardCharsets.US_ASCII));
        entries.writeBytes(entry);
    }

    /** Sends the entries. */
    void send() throws IOException {
        OutputStream out = response.getOutputStream();
        entries.writeTo(out);
        out.flush();
    }
}
