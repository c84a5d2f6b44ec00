/*
 * Reports a leading prefix of skipRemaining bytes as skippable without reading it, while every
 * read goes straight to the wrapped stream. skip uses up the prefix count before it delegates, and
 * available adds the remaining count to the stream's own.
 */
package space.sydeto.app;

import java.io.IOException;
import java.io.InputStream;

/** Wraps a stream positioned after a skipped prefix: skip() first counts the
 * prefix down without touching the underlying stream. */
final class SkippedPrefixInputStream extends InputStream {
    public long skipRemaining;
    public final InputStream stream;

    public SkippedPrefixInputStream(long skipRemaining, InputStream stream) {
        this.stream = stream;
        this.skipRemaining = skipRemaining;
    }

    @Override
    public int available() throws IOException {
        long raw = skipRemaining + stream.available();
        // A sum above Integer.MAX_VALUE is reported as 0, not clamped.
        return raw > Integer.MAX_VALUE ? 0 : (int) raw;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        return stream.read(buffer, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        if (skipRemaining == 0) {
            return stream.skip(n);
        }
        // No single call spans both the prefix and the stream. With skipRemaining at 100, skip(30)
        // returns 30 and leaves 70. Then skip(200) returns 70 and leaves 0, and only later skips
        // reach the wrapped stream.
        long actual = Math.min(n,
            Math.min(skipRemaining, Integer.MAX_VALUE));
        skipRemaining -= actual;
        return actual;
    }

    @Override
    public int read() throws IOException {
        return stream.read();
    }
}
