package net.alromex.sgf.parser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashSet;

import net.alromex.sgf.Game;
import net.alromex.sgf.SGFUtil;

/**
 * Character set settings used when converting text between the byte form
 * stored in SGF files and the internal string form.
 */
public class GameIOConfig implements Serializable {

    /**
     * This set is shared by all instances, so each unsupported name is logged only once.
     */
    private static final HashSet<String> unsupportedCharsets =
            new HashSet<String>();

    /**
     * Charset objects are not serializable. These fields are transient and readObject rebuilds
     * them through initCharset.
     */
    private transient Charset charset;      // compute each time loaded
    private transient CharsetEncoder encoder;
    private transient CharsetDecoder decoder;

    private boolean raw = false;
    private transient boolean passTT = false;

    private String characterSet = "UTF-8";
    // if raw is set, no translation is done

    public GameIOConfig() {
        initCharset();
    }

    /**
     * Each encoded byte becomes one char in the range 0–255. For example, "é" in UTF-8 gives the
     * two chars 0xC3 0xA9, and SGFOutStream later writes them back as bytes. Charset.encode puts
     * the charset's replacement bytes in place of unmappable characters.
     */
    private String encodeToByteChars(String data) {
        ByteBuffer bb = charset.encode(data);
        StringBuilder sb = new StringBuilder(bb.limit());

        for (int i = 0; i < bb.limit(); i++)
            sb.append((char) (bb.get(i) & 0xff));

        return sb.toString();
    }


    /**
     * If the name is null, empty, illegal or unsupported, charset stays null. Then decode passes
     * text through unchanged and encode drops characters at or above 0x100.
     */
    private void initCharset() {
        if (characterSet == null || characterSet.length() == 0)
            return;

        try {
            charset = Charset.forName(characterSet);
            if (charset != null)
                encoder = charset.newEncoder();
        }
        catch (IllegalCharsetNameException e) {
            SGFUtil.printLog("Cannot interpret character set name: " + characterSet);
        }
        catch (UnsupportedCharsetException e) {
            if (!unsupportedCharsets.contains(characterSet)) {
                SGFUtil.printLog("Unsupported character set: " + characterSet);
                unsupportedCharsets.add(characterSet);
            }
        }
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // This restores characterSet and raw before the transient charset fields are rebuilt.
        in.defaultReadObject();
        initCharset();
    }


    /**
     * Decode text read from a file, where each character holds one byte,
     * using the configured character set.
     *
     * @param data the text as read from the file.
     * @return the decoded text, or the input unchanged if in raw mode or no
     * character set is available.
     */
    public String decode(String data) {
        return decode(data, false);
    }


    /**
     * Encode a string for writing to a file. With a usable character set,
     * each encoded byte is returned as one character. Without one, characters
     * at or above 0x100 are dropped.
     *
     * @param data the data to be turned into string form.
     * @return the string for writing.
     */

    public String encode(String data) {
        if (raw)
            return data;
        if (canEncode())
            return encodeToByteChars(data);

        boolean doit = false;
        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) >= 0x100) {
                doit = true;
                break;
            }
        }
        if (!doit)
            return data;      // Nothing to do

        StringBuilder b = new StringBuilder(data.length() + 20);

        for (int i = 0; i < data.length(); i++) {
            char ch = data.charAt(i);
            if (ch < 0x100)
                b.append(ch);
        }

        return b.toString();
    }

    public void setCharacterSet(String characterSet) {
        this.characterSet = characterSet;
        // These are cleared first so that a failed lookup leaves no charset from the previous
        // name.
        charset = null;
        encoder = null;
        decoder = null;
        initCharset();
    }

    public String decode(String dataIn, boolean verifyOnly) {
        if (raw || charset == null)
            return dataIn;

        // Each char holds one byte, as read by SGFInStream, so the cast keeps its low 8 bits. A
        // space byte is put first, and its decoded character is removed from the result.
        ByteBuffer b = ByteBuffer.allocate(dataIn.length() + 1);
        b.put((byte) 32);
        for (int i = 0; i < dataIn.length(); i++)
            b.put((byte) dataIn.charAt(i));
        ((Buffer) b).rewind();

        String out;

        // Verification uses a decoder set to REPORT, so malformed or unmappable bytes make it
        // return null. The plain path lets Charset.decode substitute replacement characters.
        if (verifyOnly) {
            if (decoder == null) {
                decoder = charset.newDecoder();
                decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
                decoder.onMalformedInput(CodingErrorAction.REPORT);
            }

            try {
                out = decoder.decode(b).toString();
            }
            catch (CharacterCodingException e) {
                return null;
            }
            // This drops the decoded leading space. A result of one character or less means the
            // input was empty.
            return (out.length() > 1) ? out.substring(1) : "";
        }
        else {
            out = charset.decode(b).toString();
            return (out.length() > 1) ? out.substring(1) : "";
        }
    }


    public GameIOConfig(boolean raw) {
        initCharset();

        this.raw = raw;
    }


    public boolean canDecode() {
        return charset != null;
    }

    /**
     * The encoder exists only after a successful charset lookup.
     */
    public boolean canEncode() {
        return charset != null && encoder != null;
    }

    public boolean encodePassTT() {
        return passTT;
    }

    public String getCharacterSet() {
        return characterSet;
    }

    public boolean isValidCharacterSet() {
        return charset != null;
    }

    public void updateGame(Game game) {
        // In SGF, "tt" can stand for a pass only on boards up to 19x19. On larger boards "t" is a
        // real coordinate.
        passTT = game.getXSize() <= 19 && game.getYSize() <= 19;
    }


}
