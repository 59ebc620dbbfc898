/*
 * Presents the half-open integer range from start to end as a read-only List whose elements are
 * computed rather than stored.
 */
package net.alromex.util;

import java.util.AbstractList;

public class ImmutableIntList extends AbstractList<Integer> {
  
  private final int start;
  private final int end;

  public ImmutableIntList() {
    start = 0;
    end = 0;
  }

  public ImmutableIntList(int end) {
    this.start = 0;
    if (end < 0) {
      throw new IllegalArgumentException();
    }
    this.end = end;
  }

  @Override
  public Integer get(int index) {
    if (index >= end - start) {
      throw new IllegalArgumentException();
    }
    // Each element is an offset from start, so start 3 and end 7 give size 4 and get(2) = 5.
    return start + index;
  }

  public ImmutableIntList(int start, int end) {
    if (end < start) {
      throw new IllegalArgumentException();
    }
    this.start = start;
    this.end = end;
  }

  @Override
  public int size() {
    return end - start;
  }

}
