/*
 * Wraps the BASE64Encoder and BASE64Decoder classes behind two static calls.
 */
package net.alromex.util;

/**
 * Base64 encoding and decoding in one line, over BASE64Encoder and BASE64Decoder.
 */
public final class Base64 {

  private Base64() {
  }

  /**
   * @return the Base64 text of data, without line breaks
   */
  public static String encode(byte[] data) {
    // The line breaks that the encoder inserts are removed, giving a single line of text.
    return new BASE64Encoder().encode(data).replace("\n", "");
  }

  /**
   * Decodes Base64 text; characters outside the alphabet (line breaks, padding) are skipped.
   *
   * @throws Base64FormatError when the text ends in the middle of a value
   */
  public static byte[] decode(String text) throws Base64FormatError {
    try {
      return BASE64Decoder.decodeBuffer(text);
    } catch (RuntimeException e) {
      // Any runtime failure of the decoder is turned into a checked Base64FormatError that carries
      // the exception's text.
      throw new Base64FormatError(e.toString());
    }
  }
}
