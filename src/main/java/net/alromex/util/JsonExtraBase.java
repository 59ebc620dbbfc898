/*
 * Keeps optional extra key/value pairs in a map that ensureExtra creates on the first write.
 * Readers get an unmodifiable view, or an empty map while none exists. clearJsonExtra drops the
 * map, so the next put starts with a new one.
 */
package net.alromex.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import lombok.ToString;

@ToString
public class JsonExtraBase {

  private HashMap<String, Object> extra;

  protected Map<String, Object> ensureExtra() {
    if (extra == null) {
      extra = new HashMap<String, Object>();
    }
    return extra;
  }

  public void clearPrefix(String prefix) {
    if (extra != null) {
      // Matching keys are collected first and removed afterwards, because removing from the
      // HashMap while iterating its entry set would throw.
      Set<String> removal = new HashSet<String>();
      for (Map.Entry<String, Object> entry : extra.entrySet()) {
        if (entry.getKey().startsWith(prefix)) {
          removal.add(entry.getKey());
        }
      }
      for (String key : removal) {
        extra.remove(key);
      }
    }
  }

  public Map<String, Object> getJsonExtra() {
    return extra == null ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(extra);
  }
  
  public boolean acceptJsonExtra(String key) {
    // Returns true for every key; subclasses can override it to filter.
    return true;
  }

  public void clearJsonExtra() {
    extra = null;
  }
    
  public void putJsonExtra(String key, Object value) {
    ensureExtra().put(key, value);
  }

}
