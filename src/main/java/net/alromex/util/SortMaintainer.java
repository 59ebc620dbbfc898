package net.alromex.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps a list sorted by a comparator, inserting items by binary search
 * and moving items whose sort order has changed.
 */
public class SortMaintainer<E> {

    /**
     * The list must already be sorted by the comparator; sort() restores that.
     */
    protected List<E> list;
    protected Comparator<E> comparator;
    protected boolean modified = false;

    public SortMaintainer (List<E> l, Comparator<E> c) {
        list = l;
        comparator = c;
    }
    
    public int add (E item) {
        // If an element comparing equal is present, nothing is inserted and its index is returned.
        // A search result of -3 becomes insertion index 2.
        int newLocation = search (item);
        if (newLocation < 0) {
            newLocation = -1 - newLocation;
            list.add (newLocation, item);
            setModified (true);
        }
        return newLocation;
    }
    
    public int getIndexOf (E item) {
        int result = search (item);
        return (result >= 0) ? result : -1;
    }
    
    private int search (E item) {
        return Collections.binarySearch (list, item, comparator);        
    }
    
    /**
     * Call this after item's value changes may have made its current
     * position incorrect (this is a sorted list after all).
     * Returns if the position was modified.
     */
    public boolean correctPos (E item, int index) {
        int lo = 0;
        int hi = list.size();
        // index must be the item's current position. Only the side where it now belongs is
        // searched, which leaves its stale slot out of the search.
        if (index > 0 && comparator.compare (list.get (index-1), item) > 0)
            hi = index;
        else if (index < hi-1 && comparator.compare (item, list.get (index+1)) > 0)
            lo = index+1;
        else return false;
        int newIndex = Collections.binarySearch (list.subList (lo, hi), item, comparator);
        if (newIndex < 0)
            newIndex = -1 - newIndex;
        // The search result is relative to the start of the sub list
        newIndex += lo;
        if (newIndex == index)
            return false;
        // Insert before removing: if the new slot is earlier, the old copy has moved to index+1.
        // If later, removing the old slot shifts the item back one, to just before the element
        // that was at newIndex.
        list.add (newIndex, item);
        list.remove (newIndex < index ? index+1 : index);
        setModified (true);
        return true;
    }
    
    public void sort() {
        Collections.sort (list, comparator);
        setModified (true);
    }

    /**
     * Set by every change; callers clear it.
     */
    public boolean isModified() {
        return modified;
    }
    
    public void setModified (boolean modified) {
        this.modified = modified;
    }
    
}
