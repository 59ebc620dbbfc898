/*
 * Implements double-hashed open addressing over long keys and keeps the keys beside the states
 * array of PrimitiveHash. Subclasses call insertSlot before they write a key, and findSlot before
 * they read or remove one. Both probes start at the hash modulo the table length and step
 * backwards by a stride that depends on the key, wrapping past zero.
 */
package net.alromex.util;

/**
 * Open addressing hash over long keys. Slot states: 0 = free, 1 = full, 2 = removed.
 */
abstract public class LongHash extends PrimitiveHash {

  protected transient long[] keys;
  
  @Override
  public Object clone() {
    LongHash ph = (LongHash) super.clone();
    ph.keys = keys.clone();
    return ph;
  }

  @Override
  protected void removeEntry(int index) {
    keys[index] = 0;
    super.removeEntry(index);
  }

  @Override
  protected int allocate(int capacity) {
    capacity = super.allocate(capacity);
    keys = new long[capacity];
    return capacity;
  }

  protected int findSlot(long key) {
    final byte[] states = this.states;
    final long[] keys = this.keys;
    final int length = states.length;
    final int hash = computeHashCode(key) & 0x7FFFFFFF;
    int index = hash % length;
    if (states[index] != 0 && (states[index] == 2 || keys[index] != key)) {
      // The stride lies between 1 and length-2.
      final int probe = 1 + (hash % (length - 2));
      do {
        index -= probe;
        if (index < 0) {
          index += length;
        }
      } while (states[index] != 0 && (states[index] == 2 || keys[index] != key));
    }

    // Reaching a free slot means the key is absent; removed slots are walked past, because the key
    // may sit further along the chain.
    return states[index] == 0 ? -1 : index;
  }

  /**
   * Returns the slot where a new key should be written, or -i-1 when the key already sits in slot
   * i; a key found at slot 5 returns -6, and callers recover 5 with -index-1.
   */
  protected int insertSlot(long key) {
    final byte[] states = this.states;
    final long[] keys = this.keys;
    final int length = states.length;
    final int hash = computeHashCode(key) & 0x7FFFFFFF;
    final int index = hash % length;
    if (states[index] == 0) {
      return index; // quick check
    } else if (states[index] == 1 && keys[index] == key) {
      return -index - 1; // negative indicates already contains
    }

    int i = index;
    final int probe = 1 + (hash % (length - 2));
    if (states[i] != 2) {
      // down the collision path
      do {
        i -= probe;
        if (i < 0) {
          i += length;
        }
      } while (states[i] == 1 && keys[i] != key);
    }

    if (states[i] == 2) {
      // stop looking
      int firstRemoved = i;
      while (states[i] != 0 && (states[i] == 2 || keys[i] != key)) {
        i -= probe;
        if (i < 0) {
          i += length;
        }
      }
      return states[i] == 1 ? -i - 1 : firstRemoved;
    }

    return states[i] == 1 ? -i - 1 : i;
  }
  
  public final int computeHashCode(long v) {
    // Folds the high 32 bits into the low ones and multiplies by 31; key 5 hashes to 155.
    return ((int) (v ^ (v >>> 32))) * 31;
  }

  public boolean contains(long key) {
    return findSlot(key) >= 0;
  }

  public LongHash() {
  }

  public LongHash(int initialCapacity) {
    super(initialCapacity);
  }

  public LongHash(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
  }
  
}
