/*
 * Keeps a set of distinct long keys in the slots of LongHash. add and remove find their slots
 * through insertSlot and findSlot, and the bulk methods loop over these single-key calls. rehash
 * rebuilds the key and state arrays from the full slots only.
 */
package net.alromex.util;

import java.util.Arrays;

public class LongHashSet extends LongHash {

  public boolean add(long key) {
    int index = insertSlot(key);
    if (index < 0) {
      return false;
    }

    final byte[] states = this.states;
    byte previousState = states[index];
    keys[index] = key;
    states[index] = 1;
    // The flag is true only when a never-used slot was filled, and false when a removed slot was
    // reused.
    addEntry(previousState == 0);
    return true;
  }

  public boolean addAll(long[] value) {
    return addAll(value, 0, value.length);
  }

  @Override
  public void clear() {
    super.clear();
    long[] array = keys;
    byte[] states = this.states;
    // Zeroing every key and state leaves all slots free, so later probes stop at once.
    for (int i = array.length; i-- > 0;) {
      array[i] = 0;
      states[i] = 0;
    }
  }

  public boolean containsAll(long[] value) {
    for (int i = value.length; i-- > 0;) {
      if (!contains(value[i])) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected void rehash(int newCapacity) {
    int oldCapacity = keys.length;
    long[] oldKeys = keys;
    byte[] oldStates = states;

    // Removed slots are dropped. Only full slots are reinserted, and because the keys are
    // distinct, insertSlot returns a non-negative index for each one.
    this.keys = new long[newCapacity];
    this.states = new byte[newCapacity];

    // addEntry is not called here, because no key is new.
    for (int i = oldCapacity; i-- > 0;) {
      if (oldStates[i] == 1) {
        long k = oldKeys[i];
        int index = insertSlot(k);
        keys[index] = k;
        states[index] = 1;
      }
    }
  }

  public boolean remove(long key) {
    int index = findSlot(key);
    if (index >= 0) {
      removeEntry(index);
      return true;
    }
    return false;
  }

  public boolean removeAll(long[] value) {
    boolean changed = false;
    for (int i = value.length; i-- > 0;) {
      if (remove(value[i])) {
        changed = true;
      }
    }
    return changed;
  }

  public boolean retainAll(long[] value) {
    // Sorts the caller's array in place, so each stored key can be checked with a binary search.
    Arrays.sort(value);
    long[] obj = keys;
    byte[] states = this.states;

    boolean changed = false;
    for (int i = obj.length; i-- > 0;) {
      // Only full slots are tested; each miss is removed through remove, which finds this same
      // slot.
      if (states[i] == 1 && Arrays.binarySearch(value, obj[i]) < 0) {
        remove(obj[i]);
        changed = true;
      }
    }
    return changed;
  }

  /**
   * @return an array of the keys contained in this hash set.
   */
  public long[] toArray() {
    long[] result = new long[size()];
    long[] obj = keys;
    byte[] states = this.states;

    // Keys come out in descending slot order, not in insertion order.
    for (int i = states.length, j = 0; i-- > 0;) {
      if (states[i] == 1) {
        result[j++] = obj[i];
      }
    }
    return result;
  }

  public LongHashSet() {
  }

  public LongHashSet(int initialCapacity) {
    super(initialCapacity);
  }

  public boolean addAll(long[] array, int off, int len) {
    boolean res = false;
    for (int i = off; i < off + len; i++) {
      if (add(array[i])) {
        res = true;
      }
    }
    return res;
  }

  public LongHashSet(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
  }

  public LongHashSet(long[] values) {
    // Capacity is sized to the array length, and duplicates in values are ignored.
    this(values.length);
    addAll(values);
  }

}
