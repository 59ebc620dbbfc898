/*
 * Maps each key, kept in the sorted order of the TreeMap, to an insertion-ordered set of distinct
 * values; the set is created on the key's first value.
 */
package net.alromex.util;

import java.util.LinkedHashSet;
import java.util.TreeMap;

public class MultivaluedSortedMap<K, V> extends TreeMap<K, LinkedHashSet<V>> {
  
  public boolean addValue(K key, V value) {
    LinkedHashSet<V> result = this.get(key);
    // Returns true when the pair already existed and false when the value was just added, which is
    // the reverse of Set.add.
    if ((result != null) && result.contains(value)) {
      return true;
    }
    else {
      if (result == null) {
        result = new LinkedHashSet<>();
        put(key, result);
      }
      result.add(value);
      return false;
    }
  }

  public boolean contains(K key, V value) {
    LinkedHashSet<V> result = this.get(key);
    return (result != null) && result.contains(value);
  }

}
