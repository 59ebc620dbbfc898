/*
 * Maps object keys to int values in one open-addressed table. Keys and values sit in parallel
 * arrays whose length is a power of two. Null marks a never-used slot, and a private per-instance
 * marker marks a removed one. Each lookup starts at the masked hash and steps by 1, 2, 3 ...
 * slots, stopping at an empty slot or after as many probes as there are slots. put may grow or
 * compact the table first, and remove may shrink it first; both do this through rehash, which
 * calls allocate and reinserts the live entries. Keys match by identity unless EqualComparison
 * swaps in equals and hashCode.
 */
package net.alromex.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An object-to-integer hash map using open addressing. It grows and shrinks
 * dynamically.
 */
public class ObjectIntHashMap<K> implements Cloneable, Serializable {
    
    /**
     * Tombstone that remove writes into keys. It is a fresh private array, so no key a caller
     * passes matches it, and probes continue past it to entries further along the chain.
     */
    private final K removedMarker = (K) new Object [0];
    
    /**
     * A stored value of -1 reads the same as a missing key, so use get(key, defval) when the two
     * must be told apart.
     */
    public static final int NOT_FOUND = -1;
    protected K [] keys;
    protected int  [] values;
    protected int  count;
    protected int  removedCount;
    protected int probeLimit;
    protected int  growThreshold;
    protected int shrinkThreshold;
    protected int tombstoneLimit;
    protected int  sizeExponent;
    protected int  mask;

    private void readObject (ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // Identity hash codes, and possibly hashCode values, differ after deserialization, so
        // every entry is reinserted at its new slot at the same table size.
        in.defaultReadObject();
        // Rebuild the table after deserialization.
        rehash (sizeExponent);        
    }
    
    /**
     * Creates a new hash map
     */
    public ObjectIntHashMap () {
        // Exponent 2 gives 2 << 2 = 8 slots.
        allocate (2);
    }
    
    public int get (K key) {
        return get (key, NOT_FOUND);
    }

    /**
     * @param key This key to locate
     * @param defval The default value to return.
     */
    public int get (K key, int defval) {
        // A null key is never stored by lookup, so it returns the default without probing.
        if (key == null) return defval;
        int index = hashOf (key);
        int i = 1;
        while (keys [index] != null) {
            if (keysEqual (keys [index], key))
                return values [index];
            // The offsets from the start slot are the triangular numbers 1, 3, 6, 10 ... With a
            // power-of-two table, probeLimit steps visit every slot once.
            index = (index + i) & mask;
            if (++i > probeLimit) return defval;
        }
        return defval;
    }
    
    
    /**
     * Sets the key to the given value, or adds the value to the existing
     * one if add is set.
     */

    public void put (K key, int value, boolean add) {
        // Growth must happen before the slot is chosen, because a rehash moves every entry.
        growIfNeeded();
        int firstRemovedIndex = -1;
        int i = 1;
        int index = hashOf (key);
        while (true) {
            K mapKey = keys [index];
            if (mapKey == null) {
                // A tombstone is reused only after an empty slot proves the key is absent further
                // along the chain, so a key is never stored twice.
                if (firstRemovedIndex >= 0) {
                    removedCount--;
                    index = firstRemovedIndex;
                }
                count++;
                keys [index] = key;
                values [index] = value;
                return;
            } else if (mapKey == removedMarker) {
                if (firstRemovedIndex < 0) firstRemovedIndex = index;
            } else if (keysEqual (mapKey, key)) {
                // With add set, put(k, 3, false) followed by put(k, 4, true) leaves 7; without
                // add, the value is replaced.
                values [index] = value + (add ? values [index] : 0);
                return;
            }
            index = (index + i) & mask;
            if (++i > probeLimit)
                throw new RuntimeException ("Internal error: hashmap full");
        }
    }
    
    /**
     * Removes the given key and its value from the map, if such a key is present.
     */
    public void remove (K key) {
        if (key == null) return;
        // Shrinking runs before the search because rehash moves entries and drops all tombstones.
        shrinkIfNeeded();
        int index = hashOf (key);
        int i = 1;
        while (true) {
            K mapKey = keys [index];
            if (mapKey == null) return;
            if (keysEqual (mapKey, key)) {
                // The slot gets a tombstone rather than null so that keys placed beyond it stay
                // reachable. It still counts toward growThreshold through removedCount.
                keys [index] = removedMarker;
                removedCount += 1;
                count--;
                return;
            }
            index = (index + i) & mask;
            if (++i > probeLimit) return;
        }
    }
    
    public void toMap (Map<K, Integer> result) {
        for (int i = 0; i < keys.length; i++)
            if (keys [i] != null && keys [i] != removedMarker)
                result.put (keys [i], values [i]);
    }
    
    /**
     * Removes all keys and values from the map, leaving it empty.
     */
    public void clear () {
        // Reallocates an empty 8-slot table. shrinkThreshold becomes three quarters of the entry
        // count before clearing.
        allocate (2);
    }
    
    public Map<K, Integer> asMap() {
        Map<K, Integer> result = new HashMap<>(count);
        toMap(result);
        return result;
    }
    
    public Set<Integer> valueSet() {
        // Equal values collapse into one element, so the set can be smaller than size().
        Set<Integer> result = new HashSet<>(count);
        for (int i = 0; i < keys.length; i++)
            if (keys [i] != null && keys [i] != removedMarker)
                result.add (values [i]);
        return result;
    }

    public void addAll (ObjectIntHashMap<K> other, boolean add) {
        for (int i = 0; i < other.keys.length; i++) {
            // Each map has its own tombstone, so the other map's marker is the one to skip.
            if (other.keys [i] == null || other.keys [i] == other.removedMarker) 
                continue;
            put (other.keys [i], other.values [i], add);
        }
    }
    
    /**
     * Returns the set of the map's keys
     */
    public Set<K> keySet() {
        Set<K> result = new HashSet<K>(count);
        for (K key : keys)
            if (key != null && key != removedMarker) result.add (key);
        return result;
    }
    
    /**
     * Returns the number of entries in the map
     */
    public int size() {
        return count;
    }
    
    @Override
    @SuppressWarnings ("unchecked")
    public ObjectIntHashMap < K > clone() {
        try {
            ObjectIntHashMap < K > result = (ObjectIntHashMap<K>) super.clone();
            // The arrays are copied so that put and remove on either map do not affect the other.
            // The key objects themselves stay shared.
            result.keys = keys.clone();
            result.values = values.clone();
            return result;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
    
    protected void allocate (int exponent) {
        // Reads count before it is reset. When called from rehash, this is the live count being
        // carried into the new table.
        shrinkThreshold = count * 3 / 4;
        count = 0;
        sizeExponent = exponent;
        // For exponent 2: probeLimit 8, mask 7, growThreshold 7 (8 * 90 / 100 truncated),
        // tombstoneLimit 8 / 2 + 20 = 24.
        probeLimit = 2 << exponent;
        mask = probeLimit - 1;
        // The long arithmetic keeps probeLimit * 90 from overflowing int for large tables.
        growThreshold = (int)((long) probeLimit * 90L / 100L);
        removedCount = 0;
        tombstoneLimit = probeLimit / 2 + 20;
        keys = (K [])new Object [probeLimit];
        values = new int [probeLimit];
    }
    
    void growIfNeeded() {
        // When there are more tombstones than live entries, a same-size rebuild clears them. The
        // next test then counts occupied slots: 8 slots with 5 live entries and 2 tombstones reach
        // 7 and double the table to 16 slots.
        if (removedCount > count)
            rehash (sizeExponent);
        if (count + removedCount >= growThreshold)
            rehash (sizeExponent + 1);
    }

    protected void shrinkIfNeeded() {
        // After a rehash of 40 entries, shrinkThreshold is 30, so a remove that starts with 29
        // entries halves the table first.
        if (count < shrinkThreshold && sizeExponent > 0)
            rehash (sizeExponent - 1);
        else if (removedCount > tombstoneLimit)
            rehash (sizeExponent);
    }

    protected void rehash(int newExponent) {
        K[] oldKeys = keys;
        int[] oldValues = values;
        // allocate resets count to 0, and each put below adds one back for every live entry;
        // tombstones are not carried over.
        allocate(newExponent);
        for (int i = 0; i < oldKeys.length; i++) {
            K key = oldKeys[i];
            if (key == null || key == removedMarker)
                continue;
            put(key, oldValues[i], false);
        }
    }
    
    protected boolean keysEqual (K a, K b) {
        // Identity comparison pairs with the identityHashCode in hashOf; an override of either
        // must change the other to match.
        return a == b; 
    }
 
    protected int hashOf (K key) {
        return System.identityHashCode (key) & mask;
    }

    /**
     * Variant that compares keys with equals() and hashes them with
     * hashCode() instead of by identity.
     */
    public static class EqualComparison<K> extends ObjectIntHashMap<K> {
        @Override
        protected boolean keysEqual (K a, K b) {
            // The receiver is the stored key. A tombstone compares by array identity and so never
            // equals a caller's key.
            return a.equals (b);
        }
        @Override
        protected int hashOf (K key) {
            return key.hashCode() & mask;
        }
    }
    
}
