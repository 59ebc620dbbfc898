/*
 * Copies a stream in 1024-byte chunks until read reports end of stream, then flushes. copyAndClose
 * also closes both streams, input first, even when copying fails.
 */
package net.alromex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyStream {

  public static void copy(InputStream from, OutputStream to) throws IOException {
    byte[] buf = new byte[1024];
    int len ;
    while ( (len = from.read(buf)) > 0) {
      to.write(buf, 0, len);
    }
    to.flush();
  }

  public static void copyAndClose(InputStream from, OutputStream to) throws IOException {
    try {
      copy(from, to);
    } finally {
      from.close();
      to.close();
    }
  }
}
