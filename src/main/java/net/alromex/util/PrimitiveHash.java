package net.alromex.util;

/**
 * Base class for open-addressing hash tables that keep a state byte per
 * slot and track size, free slots, load threshold and automatic compaction.
 */
public abstract class PrimitiveHash implements Cloneable {
    
    protected transient int size;
    protected transient int freeSlots;
    /**
     * One state byte per slot; the array length is the table capacity.
     */
    protected transient byte [] states;
    
    protected float loadFactor;
    protected float autoCompactionFactor;
    
    /**
     * The number of removals left before an automatic compaction occurs
     */
    protected int compactionCounter;
    protected int threshold;
    
    @Override
    public Object clone() {
        try {
            PrimitiveHash result = (PrimitiveHash) super.clone();
            // Only the state array is copied; subclasses must copy their own slot arrays in clone.
            result.states = states.clone();
            return result;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
    
    public PrimitiveHash() {
        this(10, 0.5f);
    }
    
    public PrimitiveHash(final int initialCapacity) {
        this(initialCapacity, 0.5f);
    }

    /**
     * Creates a new <code>PrimitiveHash</code> instance with the
     * specified capacity.
     *
     * @param initialCapacity an <code>int</code> value
     * @param load how full the hash table can get before it
     * automatically rehashes
     */
    
    public PrimitiveHash (final int initialCapacity, final float load) {
        loadFactor = load;
        autoCompactionFactor = load;
        // Sized so initialCapacity entries fit under the load factor: the defaults 10 and 0.5 ask
        // for 20 slots, rounded up by Primes.nextPrime.
        allocate ((int) Math.ceil (initialCapacity / load));
    }

    public float getAutoCompactionFactor() {
        return autoCompactionFactor;
    }
    
    /**
     * A factor of 0 turns auto compaction off; a new factor takes effect at the next compaction or
     * allocation.
     */
    public void setAutoCompactionFactor (float factor) {
        if (factor < 0) throw new IllegalArgumentException ("Factor < 0: " + factor);
        autoCompactionFactor = factor;
    }
    
    protected abstract void rehash (int newCapacity);

    protected int capacity() {
        return states.length;
    }
    
    /**
     * freeSlots drops only when the caller says a free slot was consumed. Over threshold the table
     * grows to a prime from twice the capacity; with no free slot left it rehashes at the same
     * capacity, turning removed slots free again.
     */
    protected final void addEntry (boolean decrementFreeSlots) {
        if (decrementFreeSlots)
            freeSlots--;
        size++;
        if (size > threshold || freeSlots == 0) {
            int newCapacity = (size > threshold)
                ? Primes.nextPrime (capacity() << 1)
                : capacity();
            rehash (newCapacity);
            resetThresholds (capacity());
        }
    }
    
    protected void removeEntry (int index) {
        size--;
        // Removed slots are marked 2 and not added back to freeSlots; only a rehash frees them.
        states [index] = 2;
        if (autoCompactionFactor != 0) {
            --compactionCounter;
            if (!compacting && compactionCounter <= 0)
                compact();
        }
    }

    /**
     * This compacts the hash by re-ensuring the capacity to the current
     * number of entries. It's useful if for whatever reason a lot of
     * entries have been added then a large number removed and you're
     * never going to be adding more.
     */
    
    public void compact() {
        // need at least one free spot for open addressing
        rehash (Primes.nextPrime ((int) Math.ceil (size() / loadFactor) + 1));
        resetThresholds (capacity());
        if (autoCompactionFactor != 0)
            updateCompactionThreshold (size());
    }
    
    public void ensureCapacity (final int desiredCapacity) {
        // desiredCapacity counts additional entries: size 4, threshold 11 and desiredCapacity 10
        // rebuild from ceil(14 / 0.5) + 1 = 29.
        if (desiredCapacity > (threshold - size())) {
            rehash (Primes.nextPrime
                    ((int) Math.ceil ((desiredCapacity + size()) / loadFactor) + 1));
            resetThresholds (capacity());
        }
    }

    /**
     * Allocates the state array with a prime capacity of at least the
     * desired size and resets the thresholds.
     */
    
    protected int allocate (int desiredCapacity) {
        int newCapacity = Primes.nextPrime (desiredCapacity);
        resetThresholds (newCapacity);
        updateCompactionThreshold (desiredCapacity);
        states = new byte [newCapacity];
        return newCapacity;
    }

    /**
     * Clears the hash table.
     */
    
    public void clear() {
        size = 0;
        freeSlots = capacity();
    }
    
    private void resetThresholds (int newcap) {
        // Capping at newcap - 1 keeps one slot free even with a load factor of 1 or more; capacity
        // 23 at load 0.5 gives 11. freeSlots treats every non-live slot as free, which holds right
        // after a rehash or allocation.
        threshold = Math.min (newcap - 1, (int) (newcap * loadFactor));
        freeSlots = newcap - size;
    }
    
    private void updateCompactionThreshold (int targetCapacity) {
        // Removals allowed before auto compaction: factor 0.5 and target 20 give 10.
        if (autoCompactionFactor != 0)
            compactionCounter = (int) (autoCompactionFactor * targetCapacity + 0.5f);
    }
    
    private transient boolean compacting = false;
    
    public boolean isEmpty() {
        return size == 0;
    }
    
    public int size() {
        return size;
    }
    
    public final void trimToSize() {
        compact();
    }
    
}
