/*
 * Walks a persistent set's elements in insertion order, starting from the first key and following
 * each element's Links to its next neighbour in the map. It counts the elements it returns and
 * ends when that count reaches the map's size, so it needs no end marker in the chain. Removal is
 * not supported.
 */
package persistentset;

import a5.m_2;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import b5.a_2;

/**
 * <code>
 * PersistentHashSetIterator
 * </code>
 * class Iterates through the elements of a PersistentHashSet in insertion order.
 *
 * @param <E>
 */
public class PersistentHashSetIterator<E>
        implements Iterator<E>, a_2
{
    private final Map<E, Links> map;
    /**
     * Number of elements returned so far, which hasNext compares with the map size.
     */
    private int count;
    private Object nextKey;

    /**
     * Constructs an iterator...
     * 
     * @param nextKey
     * @param map
     */
    public PersistentHashSetIterator(Object nextKey, Map<E, Links> map)
    {
        m_2.f(map, "map");
        this.nextKey = nextKey;
        this.map = map;
    }

    private void ensureHasNext()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public E next()
    {
        ensureHasNext();

        E result = (E) nextKey;
        ++count;

        Links links = map.get(nextKey);
        // A missing entry means the current key can no longer be found in the map, so the chain to
        // the next element is lost.
        if (links == null)
            throw new ConcurrentModificationException("Hash code of an element (" +
                    result + ") has changed after it was added to the persistent set.");

        nextKey = links.getNext();
        return result;
    }

    @Override
    public boolean hasNext()
    {
        // For a three-element set, the third call to next raises count to 3 and hasNext turns
        // false, whatever the last element's next link holds.
        return count < map.size();
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException("Operation is not supported" +
                " for read-only collection");
    }
}
