/*
 * Immutable sort choice made of a key and a direction, where a null key means default ordering.
 */
package net.alromex.protocols.json.search;

import net.alromex.util.NoObfuscation;

public class SearchGameSortOrder implements NoObfuscation {
  /**
   * Shared default instance with a null key, for which isDefault is true.
   */
  public static final SearchGameSortOrder SORTING_DEFAULT =
    new SearchGameSortOrder();

  // JSON
  private final String sortKey;
  private final boolean ascending;

  @Override
  public boolean equals(Object o) {
    if(!(o instanceof SearchGameSortOrder)) return false;
    SearchGameSortOrder so = (SearchGameSortOrder)o;
    if(sortKey == null ? so.sortKey != null : !sortKey.equals(so.sortKey))
      return false;
    // Direction counts only when a key is set, so two orders with a null key are equal whatever
    // ascending is, e.g. (null, true) equals (null, false).
    if(sortKey != null && ascending != so.ascending) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int r = 345;
    // Matches equals: with a null key the hash is always 345, so all default orders hash alike.
    if(sortKey != null) {
      r += sortKey.hashCode() * 31;
      r += ascending ? 45 : 0;
    }
    return r;
  }

  private SearchGameSortOrder() {
    this(null, true);
  }

  public SearchGameSortOrder(String sortKey, boolean ascending) {
    this.sortKey = sortKey;
    this.ascending = ascending;
  }

  public boolean isAscending() {
    return ascending;
  }

  public boolean isDefault() {
    return sortKey == null;
  }

  public String getSortKey() {
    return sortKey;
  }
}
