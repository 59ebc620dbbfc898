/*
 * Reads streams fully into bytes or UTF-8 text with Guava, and gzips or un-gzips byte arrays in
 * memory. decompress reverses compress; callers own and close the streams they pass in.
 */
package net.alromex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.google.common.io.ByteStreams;

/**
 * Stream reading and (gzip) compression helpers.
 */
public final class StreamUtil {

  private StreamUtil() {
  }

  /** Reads the stream to its end. The stream is not closed. */
  public static byte[] readStream(InputStream in) throws IOException {
    return ByteStreams.toByteArray(in);
  }

  /** Reads the stream to its end as UTF-8 text. The stream is not closed. */
  public static String readStreamString(InputStream in) throws IOException {
    return new String(readStream(in), StandardCharsets.UTF_8);
  }

  /** @return data compressed in gzip format */
  public static byte[] compress(byte[] data) {
    // The starting buffer of half the input plus 32 bytes is only a size guess; the buffer grows
    // as needed.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length / 2 + 32);
    // Closing the gzip stream in try-with-resources writes its trailer, so bos is read only after
    // the block ends.
    try (GZIPOutputStream out = new GZIPOutputStream(bos)) {
      out.write(data);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return bos.toByteArray();
  }

  /**
   * @return the data that compress gave as len bytes from off, or an empty array when they are
   *     not in gzip format (a reader of stored data then finds nothing)
   */
  public static byte[] decompress(byte[] data, int off, int len) {
    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data, off, len))) {
      return readStream(in);
    } catch (IOException e) {
      // Any read failure, including a truncated or corrupt gzip stream, gives an empty array
      // instead of an exception.
      return new byte[0];
    }
  }
}
