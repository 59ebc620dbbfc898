package net.alromex.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream wrapper that polls available() and sleeps until data
 * arrives, then reads no more than is available.
 */
public class PollFilter extends FilterInputStream {
    
    private final InputStream iStream;
    
    public PollFilter (InputStream is) {
        super (is);
        this.iStream = is;
    }
    
    @Override
    public int read () throws IOException {
        awaitData();
        return iStream.read();
    }
    
    @Override
    public int read (byte [] buffer) throws IOException {
        return read (buffer, 0, buffer.length);
    }
    
    @Override
    public int read (byte [] buffer, int offset, int length) throws IOException {
        awaitData();
        // Length is capped at what available() reports, so the underlying read does not block
        // waiting for more.
        return super.read (buffer, offset, Math.min (length, iStream.available()));
    }
    
    /**
     * Returns once available() is non-zero. An interrupt ends the wait early and clears the
     * thread's interrupt status, so the following read may block.
     */
    private void awaitData() throws IOException {
        try {
            // Short first wait, then poll at a longer interval until data is there.
            int available = iStream.available();
            if (available == 0)
                Thread.sleep (20);
            while (iStream.available() == 0)
                Thread.sleep (200);
        } catch (InterruptedException e) { /* ignore */ }
    }
    
}
