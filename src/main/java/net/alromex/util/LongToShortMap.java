/*
 * Maps long keys to short values with the open addressing of LongHash, storing values in an array
 * parallel to keys and states. Writes go through insertSlot and storeEntry, while lookups and
 * removals go through findSlot. allocate and rehash give all three arrays the same length, and
 * rehash moves only full slots.
 */
package net.alromex.util;

import java.lang.reflect.Array;
import java.util.Arrays;

public class LongToShortMap extends LongHash {

  protected transient short[] values;

  /**
   * A negative index marks an existing key: its value is replaced and the old value returned, and
   * no new entry is counted. Otherwise a new entry is counted and 0 is returned.
   */
  private short storeEntry(final long key, final short value, int index) {
    short old = 0;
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
      addEntry(previousState == 0);
    }
    return old;
  }

  @Override
  public void clear() {
    super.clear();
    
    // Zeroing keys, values and states leaves every slot free.
    Arrays.fill(keys, 0, keys.length, (long) 0);
    Arrays.fill(values, 0, values.length, (short) 0);
    Arrays.fill(states, 0, states.length, (byte) 0);
  }

  @Override
  public Object clone() {
    LongToShortMap vh = (LongToShortMap) super.clone();
    vh.values = values.clone();
    return vh;
  }

  public boolean containsValue(short val) {
    byte[] states = this.states;
    short[] vals = values;
    for (int i = vals.length; i-- > 0;) {
      if (states[i] == 1 && val == vals[i]) {
        return true;
      }
    }
    return false;
  }

  public short get(long key) {
    int index = findSlot(key);
    // A result of 0 means either that the key is absent or that 0 is stored; containsKey tells the
    // two apart.
    return index < 0 ? 0 : values[index];
  }

  public short[] getValues() {
    short[] vals = new short[size()];
    short[] v = values;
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
    short[] oldVals = values;
    byte[] oldStates = states;

    this.keys = new long[newCapacity];
    this.values = new short[newCapacity];
    this.states = new byte[newCapacity];

    for (int i = oldCapacity; i-- > 0;) {
      if (oldStates[i] == 1) {
        long o = oldKeys[i];
        // Only full slots move. Removed slots vanish, and because the keys are distinct, each one
        // lands in a free slot.
        int index = insertSlot(o);
        keys[index] = o;
        values[index] = oldVals[i];
        states[index] = 1;
      }
    }
  }

  @Override
  protected void removeEntry(int index) {
    values[index] = 0;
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
    values = new short[capacity];
    return capacity;
  }

  public short put(long key, short value) {
    return storeEntry(key, value, insertSlot(key));
  }

  public short putIfAbsent(long key, short value) {
    int index = insertSlot(key);
    if (index < 0) {
      // When the key is present, its current value is returned unchanged; otherwise the value is
      // stored and 0 is returned.
      return values[-index - 1];
    }
    return storeEntry(key, value, index);
  }

  public short remove(long key) {
    short prev = 0;
    int index = findSlot(key);
    if (index >= 0) {
      prev = values[index];
      removeEntry(index);
    }
    // An absent key also gives 0, the same result as removing a key that held 0.
    return prev;
  }

  public LongToShortMap() {
  }

  public LongToShortMap(int initialCapacity) {
    super(initialCapacity);
  }

  public LongToShortMap(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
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
