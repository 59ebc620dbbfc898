package net.alromex.sgf.parser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Implementing output writer. Bytes are taken out as characters and put out as
 * bytes.
 */
public class SGFOutStream extends Writer {

    /**
     * Buffer holding the low 8 bits of each character before they are
     * written in one call.
     */
    private byte[] b = new byte[16];

    private OutputStream out;

    public SGFOutStream(OutputStream o) {
        out = o;
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void write(char[] b, int o, int l) throws IOException
    {
        // Writes the low 8 bits of each char in chunks of at most 16, so 40 chars go out as 16, 16
        // and 8 bytes. Chars at or above 0x100 lose their high bits, so text must already be byte
        // chars, as GameIOConfig.encode produces.
        for (int i = 0; i < l; i += this.b.length) {
            int l2 = l - i;
            if (l2 >= this.b.length)
                l2 = this.b.length;
            for (int j = 0; j < l2; j++)
                this.b[j] = (byte) b[o + i + j];
            out.write(this.b, 0, l2);
        }
    }

    @Override
    public void write(int o) throws IOException
    {
        // Only the low byte of o is written.
        out.write(o & 0xFF);
    }

    @Override
    public void write(String s, int o, int l) throws IOException {
        // This uses the same chunked byte conversion as the char array form.
        for (int i = 0; i < l; i += this.b.length) {
            int l2 = l - i;
            if (l2 >= this.b.length)
                l2 = this.b.length;
            for (int j = 0; j < l2; j++)
                this.b[j] = (byte) s.charAt(o + i + j);
            out.write(this.b, 0, l2);
        }
    }

}
