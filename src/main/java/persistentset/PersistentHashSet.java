package persistentset;

import a5.m_2;

import java.util.Iterator;

import o.g_2;

import o4.h_2;

import q.d_2;

import s.c_2;

/**
 * A persistent set that keeps the insertion order by linking each element
 * to its neighbours in a persistent hash map.
 *
 * @param <E> type of elements
 */
public final class PersistentHashSet<E>
        extends h_2<E>
        implements g_2<E>
{
    public static final Factory FACTORY = new Factory();
    /**
     * first and last are the ends of the insertion-order chain; each element's Links hold its
     * previous and next element.
     */
    private final Object first;
    private final Object last;
    private final d_2<E, Links> hashMap;
   /**
    * A constructor that takes the first and last elements and the links map
    */
    public PersistentHashSet
            (Object first, Object last, d_2<E, Links> hashMap)
    {
        m_2.f(hashMap, "hashMap");
        this.first = first;
        this.last = last;
        this.hashMap = hashMap;
    }
   /**
    * A Method for Add that takes a E parameter element and returns a set with the element
    */
    @Override
    public g_2<E> add_2(E element)
    {
        // Adding an element that is already present returns the same instance and keeps its
        // original place in the order.
        if (hashMap.containsKey(element))
        {
            return this;
        } else if (isEmpty())
        {
            // A one-element set has the element as both first and last, with no neighbours.
            d_2<E, Links> h = hashMap.q(element, new Links());
            return new PersistentHashSet<>(element, element, h);
        } else
        {
            // Every add returns a new set and leaves this one unchanged. The old last gets the new
            // element as next, and the new element gets the old last as previous, e.g. [a,b] plus
            // c links b to c.
            Object oldLast = last;
            Links li = hashMap.get(oldLast);
            m_2.c(li);
            d_2<E, Links> h = this.hashMap.q((E) oldLast, li.withNext(element))
                    .q(element, new Links(oldLast));
            return new PersistentHashSet<>(first, element, h);
        }
    }
   /**
    * A method for remove that takes an element value and returns a set without it
    */
    @Override
    public g_2<E> remove_2(E element)
    {
        d_2<E, Links> m;
        Links links = hashMap.get(element);
        // Removing an absent element returns the same instance.
        if (links == null)
        {
            return this;
        } else
        {
            m = hashMap.s(element);
            if (links.hasPrev())
            {
                Links prevLinks = (Links) m.get(links.getPrev());
                m_2.c(prevLinks);
                // the previous element now links to the removed element's next
                m = m.q((E) links.getPrev(), prevLinks.withNext(links.getNext()));
            }

            if (links.hasNext())
            {
                Links nextLinks = (Links) m.get(links.getNext());
                m_2.c(nextLinks);
                // the next element now links back to the removed element's previous
                m = m.q((E) links.getNext(), nextLinks.withPrev(links.getPrev()));
            }

            // Removing the first element makes its next the new first, and removing the last makes
            // its previous the new last, e.g. [a,b,c] minus a has first b.
            Object first = !links.hasPrev() ? links.getNext() : this.first;
            Object last = !links.hasNext() ? links.getPrev() : this.last;
            // the removed element's neighbours become first or last where it was
            return new PersistentHashSet<>(first, last, m);
        }
    }
    /**
     * Static emptySet method returns a PersistentHashSet of type E
     */
    public static <E> PersistentHashSet<E> emptySet()
    {
        // One shared empty instance serves every element type; the unchecked cast holds because it
        // has no elements.
        return (PersistentHashSet) EMPTY;
    }

    @Override
    public int c()
    {
        return hashMap.size();
    }
    /**
     * Method for containsKey based on hashMap and parameter
     * returns true if the hash contains the key
     */
    @Override
    public boolean contains(Object o)
    {
        return hashMap.containsKey(o);
    }

    @Override
    public Iterator<E> iterator()
    {
        // Iteration walks next links from first, so it follows insertion order.
        return new PersistentHashSetIterator<>(first, hashMap);
    }

    private static final PersistentHashSet EMPTY = 
            new PersistentHashSet(c_2.a, 
            c_2.a, d_2.f.a());

    /**
     * The factory for PersistentHashSets.
     */
    public static final class Factory
    {
        private Factory()
        {
        }
        /**
         * a method for emptySet that returns the empty set
         */
        public final <E> g_2<E> emptySet()
        {
            return PersistentHashSet.emptySet();
        }
    }
}
