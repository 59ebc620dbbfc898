/*
 * Holds a 128-bit identifier as two longs and converts it to and from the 8-4-4-4-12 hex text form
 * and a 16-byte big-endian array. New values come from random bits with the version and variant
 * fields overwritten. The no-argument constructor gives all zero bits, which isDefined reports as
 * not defined.
 */
package net.alromex.util;

import java.io.Serializable;
import java.util.Random;

public class GuidOld implements Serializable {
    private final long mostSignificantBits;
    private final long leastSignificantBits;

    private void appendHexDigits(StringBuilder sb, long value, int pairCount,
        String after) {
        // Emits 2*pairCount hex digits from the low 8*pairCount bits of value, high nibble first;
        // pairCount 2 reads the nibbles at shifts 12, 8, 4 and 0.
        for (int i = (pairCount << 3) - 4; i >= 0; i -= 8) {
            sb.append(Integer.toHexString((int) (value >> i) & 0x0F));
            sb.append(Integer.toHexString((int) (value >> (i - 4)) & 0x0F));
        }

        sb.append(after);
    }

    private GuidOld(long mostSig, long leastSig) {
        this.mostSignificantBits = mostSig;
        this.leastSignificantBits = leastSig;
    }

    public GuidOld() {
        mostSignificantBits = 0;
        leastSignificantBits = 0;
    }


    public static GuidOld getNewRandom() {
        // Get a secure random number generator
        Random secRand = StaticUtils.getSecureRandom();

        // Get 64 random bits into the UUID
        long mostSig = secRand.nextLong();
        long leastSig = secRand.nextLong();

        // Set the version
        mostSig &= ~(0xf000);
        // With the mask on the line before, bits 12-15 of the high word end up as 4, the
        // random-version marker in the standard UUID layout.
        mostSig |= (0x4000);

        // Set the variant
        leastSig &= ~0xC000000000000000L;
        // Likewise the top two bits of the low word end up as 10, the standard UUID variant.
        leastSig |= 0x8000000000000000L;

        return new GuidOld(mostSig, leastSig);
    }

    public static GuidOld parse(String uguid) {
        long mostSig = 0;
        long leastSig = 0;
        int i = 0;
        // Non-hex characters such as dashes are skipped. After the 16th hex digit the accumulated
        // value moves to the high word, so fewer than 16 digits leave the high word zero, and
        // extra digits shift off the top of the low word.
        for (int index = 0; index < uguid.length(); index++) {
            char c = uguid.charAt(index);
            if (c >= '0' && c <= '9') {
                leastSig = (leastSig << 4) | (c - '0');
            } else if (c >= 'a' && c <= 'f') {
                leastSig = (leastSig << 4) | ((c - 'a') + 0xa);
            } else if (c >= 'A' && c <= 'F') {
                leastSig = (leastSig << 4) | ((c - 'A') + 0xa);
            } else {
                continue;
            }


            i++;

            if (i == 16) {
                mostSig = leastSig;
                leastSig = 0;
            }
        }

        return new GuidOld(mostSig, leastSig);
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof GuidOld)) {
            return false;
        }

        GuidOld id = (GuidOld) obj;
        if (this.mostSignificantBits != id.mostSignificantBits)
            return false;
        else if (this.leastSignificantBits != id.leastSignificantBits)
            return false;
        else
            return true;
    }

    public byte[] getBytes() {
        byte[] bytes = new byte[16];

        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) ((mostSignificantBits >>
                ((7 - i) * 8)) & 0xFF);

            bytes[i + 8] = (byte) ((leastSignificantBits >>
                ((7 - i) * 8)) & 0xFF);
        }

        return bytes;
    }

    @Override
    public int hashCode() {
        // Folds both words to 32 bits with XOR, consistent with equals comparing both words.
        return (int) ((mostSignificantBits >>> 32) ^ mostSignificantBits ^
            (leastSignificantBits >>> 32) ^ leastSignificantBits);
    }

    public boolean isDefined() {
        return !(this.mostSignificantBits == 0 &&
            this.leastSignificantBits == 0);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(32 + 4);
        appendHexDigits(sb, (mostSignificantBits >> 32), 4, "-");
        appendHexDigits(sb, (mostSignificantBits >> 16), 2, "-");
        appendHexDigits(sb, (mostSignificantBits), 2, "-");
        appendHexDigits(sb, (leastSignificantBits >> 48), 2, "-");
        appendHexDigits(sb, (leastSignificantBits), 6, "");
        return sb.toString();
    }


}
