/*
 * Encodes bytes as Base64 text, turning each three input bytes into four characters and padding a
 * final one or two bytes with '=' signs. A newline follows every 57 input bytes, which is 76
 * characters.
 */
package net.alromex.util;

/**
 * Encoder to base64 encoding
 */
public class BASE64Encoder {
    private char toBase64Char(byte b) {
        char ans = 0;
        if (b < 26) {
            ans = (char) ('A' + b);
        } else if (b < 52) {
            ans = (char) ('a' + b - 26);
        } else if (b < 62) {
            ans = (char) ('0' + b - 52);
        } else if (b == 62) {
            ans = '+';
        } else if (b == 63) {
            ans = '/';
        } else {
            throw new IllegalArgumentException("Byte " + b + " is not a valid Base64 value");
        }

        return ans;
    }

    private int encodeTrailingByte(
            int i, int size, byte arr[], StringBuffer res) {
        if (i == size - 1) {
            // Masking with 0xFF undoes sign extension. "M" (0x4D) shifted left 4 is 0x4D0, which
            // splits into 19 and 16 and gives "TQ==".
            int val = 0x00FF & ((int) arr[i]);

            val <<= 4;
            res.append(toBase64Char((byte) (val >> 6 & 0x3F)));
            res.append(toBase64Char((byte) (val & 0x3F)));
            res.append("==");

            i++;
        }

        return i;
    }

    private void encodeTrailingTwoBytes(int i, int size, byte arr[], StringBuffer res) {
        if (i == size - 2) {
            int val = 0x00FFFF & (((0xFF & arr[i]) << 8)
                    | (0xFF & arr[i + 1]));

            // Shifting left 2 pads 16 bits to 18, enough for three 6-bit characters.
            val <<= 2;
            int high = val >> 6;
            res.append(toBase64Char((byte) (high >> 6 & 0x3F)));
            res.append(toBase64Char((byte) (high & 0x3F)));
            res.append(toBase64Char((byte) (val & 0x3F)));
            res.append("=");
        }
    }

    private int encodeTriplet(byte arr[], int i, StringBuffer res) {
        int val = 0x00FFFFFF & ((((0xFF & arr[i++]) << 8
            | (0xFF & arr[i++])) << 8)
            | (0xFF & arr[i++]));

        int mid = val >> 6;
        int high = mid >> 6;
        res.append(toBase64Char((byte) (high >> 6 & 0x3F)));
        res.append(toBase64Char((byte) (high & 0x3F)));
        res.append(toBase64Char((byte) (mid & 0x3F)));
        res.append(toBase64Char((byte) (val & 0x3F)));

        // i already points past the triplet, so this fires after input bytes 57, 114 and so on.
        if (i % 57 == 0) {
            res.append("\n");
        }

        return i;
    }

    public String encode(byte arr[]) {
        int len_p = (arr.length) * 4 / 3 + 4;

        // Sizes the buffer at four characters per three bytes, plus room for one newline per 76
        // characters.
        char res_p[] = new char[(len_p * 77) / 76];
        StringBuffer sb = new StringBuffer(res_p.length);

        int i = 0;
        int size = arr.length;
        while (i < size - 2) {
            i = encodeTriplet(arr, i, sb);
        }

        // Returns size when it consumed the last byte, so the two-byte helper below cannot also
        // match. Empty input matches neither and gives an empty string.
        i = encodeTrailingByte(i, size, arr, sb);

        encodeTrailingTwoBytes(i, size, arr, sb);

        return (sb.toString());
    }


}
