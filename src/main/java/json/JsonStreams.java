/*
 * Bridges Gson trees and Gson's streaming reader and writer. parseElement reads one JsonElement,
 * turns input that ends before any token into JsonNull and wraps lower-level failures in Gson's
 * unchecked exceptions. writeElement writes a tree with the same built-in adapter. asWriter lets
 * streamed output go to any Appendable by wrapping targets that are not Writers in
 * AppendableWriter.
 */
package json;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.bind.TypeAdapters;

import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

/**
 * Helpers for reading and writing Gson trees through the Gson token reader and writer.
 */
public final class JsonStreams {

  public static JsonElement parseElement(JsonReader reader) {
    // isEmpty stays true only until peek returns a token, which lets the EOF handler tell an empty
    // document from one cut off mid-value.
    boolean isEmpty = true;
    try {
      reader.peek();
      isEmpty = false;
      return TypeAdapters.JSON_ELEMENT.read(reader);
    } catch (EOFException e) {
      // end of input before the first token means an empty document
      if (!isEmpty) {
        throw new JsonSyntaxException(e);
      }
      return JsonNull.INSTANCE;
    } catch (MalformedJsonException e) {
      // Malformed input and bad numbers both become JsonSyntaxException, other I/O failures become
      // JsonIOException, so callers see only unchecked exceptions.
      throw new JsonSyntaxException(e);
    } catch (IOException e) {
      throw new JsonIOException(e);
    } catch (NumberFormatException e) {
      throw new JsonSyntaxException(e);
    }
  }

  public static void writeElement(JsonElement element, JsonWriter writer) throws IOException {
    TypeAdapters.JSON_ELEMENT.write(writer, element);
  }

  public static Writer asWriter(Appendable appendable) {
    return appendable instanceof Writer ? (Writer) appendable : new AppendableWriter(appendable);
  }

  private static final class AppendableWriter extends Writer {
    private final CharSequenceBuffer buffer = new CharSequenceBuffer();
    private final Appendable target;

    AppendableWriter(Appendable target) {
      this.target = target;
    }

    public void write(char[] chars, int off, int len) throws IOException {
      // The shared buffer points at the caller's array without copying, and append takes the range
      // off to off+len; e.g. off 2 and len 3 appends chars 2 to 4.
      buffer.chars = chars;
      target.append(buffer, off, off + len);
    }

    public void write(int c) throws IOException {
      // The cast keeps only the low 16 bits of c.
      target.append((char) c);
    }

    /**
     * close and flush do nothing, so the target is neither closed nor flushed.
     */
    public void close() {
    }

    public void flush() {
    }

    /**
     * Reusable view over the array last given to write; length reports the whole array, so only
     * the range passed to append bounds what is copied.
     */
    static class CharSequenceBuffer implements CharSequence {
      char[] chars;

      @Override public int length() {
        return chars.length;
      }

      @Override public char charAt(int i) {
        return chars[i];
      }

      @Override public CharSequence subSequence(int start, int end) {
        return new String(chars, start, end - start);
      }
    }
  }
}
