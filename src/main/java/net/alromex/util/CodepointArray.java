package net.alromex.util;

import java.util.Iterator;

/**
 * Presents a character sequence as an iterable of integer code points.
 */
public class CodepointArray implements Iterable<Integer> {

  private final String text;

  public CodepointArray(String s) {
    this.text = s;
  }

  /**
   * The sequence is copied into an immutable String now, so later changes to cs are not seen.
   */
  public CodepointArray(CharSequence cs) {
    this.text = cs.toString();
  }

  @Override
  public Iterator<Integer> iterator() {
    return new StringIterator(text);
  }
}
