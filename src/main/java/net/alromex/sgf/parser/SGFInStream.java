package net.alromex.sgf.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class SGFInStream extends Reader {

    private InputStream in;

    public SGFInStream(InputStream i) {
        in = i;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    /**
     * Extract bytes and hold them in the characters.
     *
     * @param b the buffer to read into.
     * @param o the offset to start in the buffer.
     * @param l the number of bytes to read.
     * @return the number read or -1 at end of file.
     */
    @Override
    public int read(char b[], int o, int l) throws IOException
    {
        // Each byte becomes one char in the range 0–255, with no charset decoding;
        // GameIOConfig.decode turns these into text later. At end of data the partial count is
        // returned, and -1 only when nothing was read.
        for (int i = 0; i < l; i++) {
            int result = in.read();
            if (result < 0) {
                if (i == 0)
                    return -1;
                else
                    return i;               // have hit end of data
            }
            b[o + i] = (char) (result & 0xFF);
        }
        return l;
    }

    @Override
    public int read() throws IOException
    {
        // Returns the byte as 0–255, or -1, matching the array form.
        return in.read();
    }

}
