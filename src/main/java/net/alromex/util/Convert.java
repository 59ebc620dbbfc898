/*
 * Loads and saves properties files. For each file named on the command line, main rewrites the
 * file in place: it reads with strict default-charset decoding, falls back to ISO-8859-1, and
 * writes back through a FileWriter.
 */
package net.alromex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.util.Properties;

public class Convert {

  // try reading source with the default charset and fall back
  // to the byte stream loader (ISO-8859-1) if it cannot be decoded
  public static void loadProperties(Properties props, File source) throws IOException {
    try (
          InputStreamReader reader = new InputStreamReader(new FileInputStream(source),
              Charset.defaultCharset().newDecoder()
                  .onMalformedInput(CodingErrorAction.REPORT)
                  .onUnmappableCharacter(CodingErrorAction.REPORT));
      ) {
      props.load(reader);
    } catch (MalformedInputException | UnmappableCharacterException ex) {
      try (
            InputStream stream = new FileInputStream(source);
        ) {
        props.load(stream);
      }
    }
  }

  public static void main(String[] args) {
    for (String arg: args) {
      try {
        File source = new File(arg);
        Properties props = new Properties();
        loadProperties(props, source);
        storeProperties(props, source, "");
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
  }

  public static void storeProperties(Properties props, File target, String comment) throws IOException {
    try (
          FileWriter writer = new FileWriter(target);
      ) {
      props.store(writer, comment);
    }
  }
}
