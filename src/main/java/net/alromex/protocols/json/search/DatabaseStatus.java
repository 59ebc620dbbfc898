/*
 * Holds a count per type, keyed by string in insertion order. The map is final and its getter
 * returns it directly, so callers fill and read it in place.
 */
package net.alromex.protocols.json.search;

import java.util.LinkedHashMap;

import net.alromex.util.NoObfuscation;

public class DatabaseStatus implements NoObfuscation {
  private final LinkedHashMap<String,DatabaseTypeStatus> sgfStatus =
    new LinkedHashMap<String,DatabaseTypeStatus>();

  public LinkedHashMap<String, DatabaseTypeStatus> getSgfStatus() {
    return sgfStatus;
  }

  public static class DatabaseTypeStatus {
    /**
     * count has no setter here and is only read through getCount.
     */
    private int count;

    public int getCount() {
      return count;
    }
  }
}
