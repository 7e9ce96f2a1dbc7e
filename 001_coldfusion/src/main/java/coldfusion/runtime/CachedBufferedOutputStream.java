/*
 * Keeps response bytes in memory and passes them to the wrapped stream only on flush or just
 * before a writeThrough, so kept bytes and written-through bytes reach the target in the order
 * they were written.
 */
package coldfusion.runtime;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A response stream that keeps what is written until it is flushed; writeThrough sends bytes on at
 * once, after what is kept.
 */
public class CachedBufferedOutputStream extends ServletOutputStream {
    private final OutputStream target;
    private final ByteArrayOutputStream cache = new ByteArrayOutputStream();

    public CachedBufferedOutputStream(OutputStream target) {
        this.target = target;
    }

    public void write(int b) {
        cache.write(b);
    }

    public void writeThrough(byte[] bytes, int offset, int length) throws IOException {
        // Sends the kept bytes first, so everything written before this call reaches the target
        // ahead of these bytes.
        flush();
        target.write(bytes, offset, length);
    }

    public void writeThrough(byte[] bytes) throws IOException {
        writeThrough(bytes, 0, bytes.length);
    }

    public void flush() throws IOException {
        cache.writeTo(target);
        // Reset after copying so the next flush does not send the same bytes again.
        cache.reset();
        target.flush();
    }

    public boolean isReady() {
        return true;
    }

    public void setWriteListener(WriteListener listener) {
        throw new IllegalStateException("A cached response stream writes synchronously.");
    }
}
