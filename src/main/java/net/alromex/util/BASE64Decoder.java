/*
 * Decodes Base64 text into bytes. A reader pulls only alphabet characters from the string,
 * skipping '=', whitespace and anything else, and its count of them fixes the output length. Full
 * four-character groups fill three bytes each, then a leftover of two or three characters fills
 * the last one or two bytes.
 */
package net.alromex.util;

/**
 * This class is a utility for decoding base64 strings
 */
public class BASE64Decoder {

    /**
     * Walks the source one Base64 character at a time; position carries over between calls, so the
     * decode helpers must read in output order.
     */
    private static class Base64CharReader {
        private int position = 0;
        private String source;
        private int validCount;

        public Base64CharReader(String s) {
            source = s;
            int len = s.length();
            validCount = 0;
            for (int i = 0; i < len; i++) {
                if (isBase64Char(source.charAt(i))) {
                    validCount++;
                }
            }
        }

        public char nextChar() {
            // Skip over anything that is not a Base64 character
            char c = '_';
            // Starting from '_', which is outside the alphabet, forces at least one read, and each
            // character that fails the test is consumed and dropped.
            while (!isBase64Char(c)) {
                c = source.charAt(position++);
            }

            return c;
        }

        public int getValidCount() {
            return validCount;
        }

        private boolean isBase64Char(char c) {
            return
                (c >= 'A' && c <= 'Z')
                    || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '+'
                    || c == '/';
        }
    }

    private static int decodeBase64Char(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        } else if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        } else if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        } else if (c == '+') {
            return 62;
        } else if (c == '/') {
            return 63;
        } else {
            throw new IllegalArgumentException(c + " is not a valid Base64 character.");
        }
    }


    private static void decodeLastByte(
        int i, int size,
        Base64CharReader r, byte res[]
    ) {
        if (i == size - 1) {
            int val = (decodeBase64Char(r.nextChar()) << 6)
                | (decodeBase64Char(r.nextChar()));

            // Two characters give 12 bits, and the byte is the top 8 of them: "TQ" gives
            // (19<<6)|16 = 0x4D0, and >>4 leaves 0x4D.
            val = (val >> 4) & 0xFF;

            res[i] = (byte) val;
        }
    }

    private static void decodeLastTwoBytes(
        int i, int size,
        Base64CharReader r, byte res[]
    ) {
        if (i == size - 2) {
            int val = (decodeBase64Char(r.nextChar()) << 6)
                | (decodeBase64Char(r.nextChar()));

            val = (val << 6) | (decodeBase64Char(r.nextChar()));

            // Three characters give 18 bits; dropping the low 2 leaves the 16 bits of two bytes.
            val = val >> 2;

            res[i + 1] = (byte) (val & 0xFF);
            val >>= 8;
            res[i] = (byte) (val & 0xFF);
        }
    }

    private static int decodeQuantum(
        Base64CharReader r, byte res[], int i) {
        int val = (decodeBase64Char(r.nextChar()) << 6)
            | (decodeBase64Char(r.nextChar()));

        val = (val << 6) | (decodeBase64Char(r.nextChar()));
        val = (val << 6) | (decodeBase64Char(r.nextChar()));

        res[i + 2] = (byte) (val & 0xFF);
        val >>= 8;
        res[i + 1] = (byte) (val & 0xFF);
        val >>= 8;
        res[i] = (byte) (val & 0xFF);

        i += 3;
        return i;
    }

    public static byte[] decodeBuffer(String src) {
        Base64CharReader r = new Base64CharReader(src);
        // Every 4 characters carry 3 bytes, and integer division drops the padding bits: the 3
        // valid characters of "TWE=" give 9/4 = 2 bytes, and 2 valid characters give 1.
        int size = r.getValidCount() * 3 / 4;
        byte res[] = new byte[size];
        int i = 0;
        // Stops once fewer than three bytes remain, so at most one of the two tail helpers matches
        // i.
        while (i + 2 < size) {
            i = decodeQuantum(r, res, i);
        }

        decodeLastByte(i, size, r, res);
        decodeLastTwoBytes(i, size, r, res);

        return res;
    }
}
