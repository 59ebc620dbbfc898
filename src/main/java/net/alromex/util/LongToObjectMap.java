/*
 * Maps long keys to object values with the open addressing of LongHash, storing values in an array
 * parallel to keys and states. Writes go through insertSlot and storeEntry, while lookups and
 * removals go through findSlot. allocate and rehash give all three arrays the same length, and
 * rehash moves only full slots.
 */
package net.alromex.util;

import java.lang.reflect.Array;
import java.util.Arrays;

@SuppressWarnings("unchecked")
public class LongToObjectMap<K> extends LongHash {

  protected transient K[] values;

  /**
   * A negative index marks an existing key: its value is replaced and the old value returned, and
   * no new entry is counted. Otherwise a new entry is counted and null is returned.
   */
  private K storeEntry(final long key, final K value, int index) {
    Object old = null;
    boolean add = true;
    // insert the value in the hash table
    if (index < 0) {
      index = -index - 1;
      old = values[index];
      add = false;
    }
    byte previousState = states[index];
    keys[index] = key;
    states[index] = 1;
    values[index] = value;
    if (add) {
      // Tells addEntry whether a never-used slot was taken, rather than a removed slot reused.
      addEntry(previousState == 0);
    }
    return (K) old;
  }

  @Override
  public void clear() {
    super.clear();
    
    Arrays.fill(keys, 0, keys.length, (long) 0);
    Arrays.fill(values, 0, values.length, (short) 0);
    Arrays.fill(states, 0, states.length, (byte) 0);
  }

  @Override
  public Object clone() {
    LongToObjectMap vh = (LongToObjectMap) super.clone();
    vh.values = values.clone();
    return vh;
  }

  public boolean containsValue(K val) {
    byte[] states = this.states;
    K[] vals = values;
    for (int i = vals.length; i-- > 0;) {
      // Values are compared by reference, so an equal but distinct object is not found.
      if (states[i] == 1 && val == vals[i]) {
        return true;
      }
    }
    return false;
  }

  public K get(long key) {
    int index = findSlot(key);
    // Returns null both for an absent key and for a key mapped to null.
    return index < 0 ? null : values[index];
  }

  public Object[] getValues() {
    Object[] vals = new Object[size()];
    K[] v = values;
    byte[] states = this.states;
    for (int i = v.length, j = 0; i-- > 0;) {
      if (states[i] == 1) {
        vals[j++] = v[i];
      }
    }
    return vals;
  }

  @Override
  protected void rehash(int newCapacity) {
    int oldCapacity = keys.length;
    long[] oldKeys = keys;
    K[] oldVals = values;
    byte[] oldStates = states;

    this.keys = new long[newCapacity];
    this.values = (K[]) new Object[newCapacity];
    this.states = new byte[newCapacity];

    for (int i = oldCapacity; i-- > 0;) {
      if (oldStates[i] == 1) {
        long o = oldKeys[i];
        int index = insertSlot(o);
        keys[index] = o;
        values[index] = oldVals[i];
        states[index] = 1;
      }
    }
  }

  @Override
  protected void removeEntry(int index) {
    // Drops the table's reference to the removed value.
    values[index] = null;
    super.removeEntry(index);
  }

  public long[] keys() {
    long[] keys = new long[size()];
    long[] k = this.keys;
    byte[] states = this.states;

    for (int i = k.length, j = 0; i-- > 0;) {
      if (states[i] == 1) {
        keys[j++] = k[i];
      }
    }
    return keys;
  }

  @Override
  protected int allocate(int capacity) {
    capacity = super.allocate(capacity);
    values = (K[]) new Object[capacity];
    return capacity;
  }

  public K put(long key, K value) {
    return storeEntry(key, value, insertSlot(key));
  }

  public K putIfAbsent(long key, K value) {
    int index = insertSlot(key);
    if (index < 0) {
      // When the key is present, its current value is returned and left unchanged.
      return values[-index - 1];
    }
    // storeEntry returns null for a free or removed slot.
    return storeEntry(key, value, index);
  }

  public K remove(long key) {
    Object prev = null;
    int index = findSlot(key);
    if (index >= 0) {
      prev = values[index];
      removeEntry(index);
    }
    return (K) prev;
  }

  public LongToObjectMap() {
  }

  public LongToObjectMap(int initialCapacity) {
    super(initialCapacity);
  }

  public LongToObjectMap(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
  }

  /**
   * The caller's array must hold at least size() elements, because it is not resized; values are
   * written from index 0 in descending slot order.
   */
  public K[] getValues(final K[] value) {
    K[] val = value;
    K[] v = values;
    byte[] states = this.states;
    for (int i = v.length, j = 0; i-- > 0;) {
      if (states[i] == 1) {
        val[j++] = v[i];
      }
    }
    return val;
  }

  public long[] keys(long[] array) {
    long[] keys = array;
    if (keys.length < size()) {
      // An array that is too small is replaced by a new long array of exactly size(); a larger one
      // keeps its trailing elements untouched.
      keys = (long[]) Array.newInstance(keys.getClass().getComponentType(), size());
    }

    long[] k = this.keys;
    byte[] states = this.states;

    for (int i = k.length, j = 0; i-- > 0;) {
      if (states[i] == 1) {
        keys[j++] = k[i];
      }
    }
    return keys;
  }

  public boolean containsKey(long key) {
    return contains(key);
  }
  
}
