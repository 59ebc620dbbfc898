/*
 * Wraps a stream so that reads stop after limit bytes in total. Reads return -1 once the limit is
 * reached, even if the source has more. bytesRead tracks progress toward the limit; mark and reset
 * rewind that count by the bytes read since the mark.
 */
package net.alromex.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Basic wrapper that guarantees any read or skip will try and go no
 * further than a maximum safety limit.
 */

public class SizeLimitedInputStream extends InputStream {

    protected InputStream source;
    
    /**
     * markLimit stays -1 until mark is called on a source that supports marking, so reset does
     * nothing before then.
     */
    protected long
        bytesRead = 0,
        bytesSinceMark = 0,
        markLimit = -1,
        limit;
    
    public SizeLimitedInputStream (InputStream is, long limit) {
        source = is;
        this.limit = limit;
    }
    
    public int available() throws IOException {
        int result = source.available();
        long allowance = remaining();
        // Never reports more than the bytes still allowed.
        if (result > allowance) result = (int) allowance;
        return result;
    }
    
    public void close() throws IOException {
        source.close();
    }
    
    private long remaining() {
        return limit - bytesRead;
    }
    
    public void mark (int readLimit) {
        if (source.markSupported()) {
            markLimit = readLimit;
            bytesSinceMark = 0;
            source.mark (readLimit);
        }
    }
    
    public boolean markSupported() {
        return source.markSupported();
    }
    
    public int read() throws IOException {
        if (bytesRead >= limit) return -1;
        int result = source.read();
        if (result != -1) {
            bytesRead += 1;
            bytesSinceMark += 1;
        }
        return result;
    }
    
    public void reset() throws IOException {
        // Rewinds only while no more than readLimit bytes have been read since mark. For example,
        // mark(100), then reading 30 bytes, then reset lowers bytesRead by 30. Past that limit,
        // reset silently does nothing.
        if (source.markSupported() && bytesSinceMark <= markLimit) {
            bytesRead -= bytesSinceMark;
            source.reset();
            bytesSinceMark = 0;
        }
    }
    
    @Override
    public int read (byte[] b) throws IOException {
        return read (b, 0, b.length);
    }
    
    public int read (byte[] b, int off, int len) throws IOException {
        if (bytesRead >= limit) return -1;
        long allowance = remaining();
        // With limit 10 and 4 bytes already read, a request for 100 bytes asks the source for 6.
        if (len > allowance) len = (int) allowance;
        int result = source.read (b, off, len);
        if (result != -1) {
            bytesRead += result;
            bytesSinceMark += result;
        }
        return result;
    }
    
}
