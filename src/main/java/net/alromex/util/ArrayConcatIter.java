/*
 * Iterates over a list of lists as one sequence, inner list by inner list, and skips null
 * elements. hasNext caches the element that findNext locates in peeked, and next takes that cached
 * element rather than advancing again.
 */
package net.alromex.util;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class ArrayConcatIter<T> implements Iterator<T> {

    private volatile int outerIndex;
    private volatile int innerIndex;
    private final List<? extends List<T>> lists;
    private T peeked = null ;

    public ArrayConcatIter(List<? extends List<T>> lists) {
        this.lists = lists;
    }

    /**
     * Returns the cached element if there is one. Otherwise it moves innerIndex past each element
     * it reads and steps to the next list once the current one is used up, which also passes over
     * empty lists. Null means every list is exhausted.
     */
    private T findNext() {
        T result_ = peeked;
        if (result_ != null) {
            return result_;
        }
        while (outerIndex < lists.size()) {
            if (innerIndex < lists.get(outerIndex).size()) {
                result_ = lists.get(outerIndex).get(innerIndex++);
                if (result_ != null ) {
                    return result_;
                }
            }
            if (innerIndex >= lists.get(outerIndex).size()) {
                innerIndex = 0;
                outerIndex++;
            }
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        if (null == peeked) {
            peeked = findNext();
        }
        return peeked != null ;
    }

    @Override
    public T next() {
        T result = findNext();
        peeked = null;
        if (result != null) {
            return result;
        }
        throw new NoSuchElementException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
