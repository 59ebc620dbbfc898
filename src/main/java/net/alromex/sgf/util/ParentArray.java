/*
 * Array-backed list, much like ArrayList, that tells subclasses when elements enter or leave it:
 * retainElement runs for values stored, releaseElement for values removed or cleared, and
 * copyElement for each non-null value copied by clone. It also holds an optional parent object,
 * and setParent releases or retains stored values as the parent is cleared or set. Structural
 * changes raise modCount so AbstractList iterators fail fast, and serialization writes size and
 * parent, then capacity and elements by hand.
 */
package net.alromex.sgf.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Collection;
import java.util.RandomAccess;

public abstract class ParentArray<E> extends AbstractList<E> implements RandomAccess, Cloneable, Serializable {

    private void checkIndex(int index) {
        // Checks only the upper bound; a negative index reaches the array access and raises its
        // ArrayIndexOutOfBoundsException.
        if (index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
    }

    /**
     * Reconstitute the <tt>ParentArray</tt> instance from a stream (that is,
     * deserialize it).
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        // Read in size, and any hidden stuff
        s.defaultReadObject();

        // Read in array capacity
        elements = newArray(s.readInt());

        // Read in all elements in the proper order.
        for (int i = 0; i < size; i++) {
            // Capacity was written before the elements, so the array is recreated at its old
            // length and only the first size slots are read back.
            elements[i] = (E) s.readObject();
        }
    }

    /**
     * Save the state of the <tt>ParentArray</tt> instance to a stream (that
     * is, serialize it).
     *
     * @serialData The length of the array backing the <tt>ParentArray</tt>
     * instance is emitted (int), followed by all of its elements
     * (each an <tt>Object</tt>) in the proper order.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        // Write out size and any hidden stuff
        s.defaultWriteObject();

        // Write out array length
        s.writeInt(elements.length);

        // Write out all elements in the proper order.
        for (int i = 0; i < size; i++) {
            // elements is transient, so after defaultWriteObject has stored size and parent, the
            // elements are written here in order.
            s.writeObject(elements[i]);
        }
    }

    public boolean add(E o) {
        // Capacity grows before the value is retained and stored at index size.
        ensureCapacity(size + 1); // Increments modCount!!
        retainElement(o);
        elements[size++] = o;
        return true;
    }

    public boolean addAll(Collection<? extends E> c) {
        // The collection is first copied into a fresh array, so its count is fixed and every
        // element is retained before any is stored.
        E[] a = newArray(c.size());
        c.toArray(a);
        int numNew = a.length;
        for (E o : a) {
            retainElement(o);
        }
        ensureCapacity(size + numNew); // Increments modCount
        System.arraycopy(a, 0, elements, size, numNew);
        size += numNew;
        return numNew != 0;
    }

    public void clear() {
        modCount++;
        // Let gc do its work
        for (int i = 0; i < size; i++) {
            // Each value is released and its slot cleared; capacity stays as it was.
            releaseElement(elements[i]);
            elements[i] = null;
        }
        size = 0;
    }

    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            // super.clone copies fields shallowly, so the clone gets its own array, no parent,
            // element copies from copyElement and a reset modCount; null slots stay null.
            ParentArray<E> v = (ParentArray<E>) super.clone();
            v.parent = null;
            v.elements = newArray(size);
            for (int i = 0; i < size; i++) {
                if (elements[i] != null) {
                    v.elements[i] = v.copyElement(elements[i]);
                }
            }
            v.modCount = 0;
            return v;
        } catch (CloneNotSupportedException e) {
            // this shouldn't happen, since we are Cloneable
            throw new InternalError();
        }
    }

    public void ensureCapacity(int minCapacity) {
        // modCount rises even when no growth happens, so every add path counts as a structural
        // change.
        modCount++;
        int oldCapacity = elements.length;
        if (minCapacity > oldCapacity) {
            E oldData[] = elements;
            // Grows by half plus one, e.g. 8 to 13, or straight to minCapacity if that is larger;
            // only the first size slots are copied.
            int newCapacity = (oldCapacity * 3) / 2 + 1;
            newCapacity = newCapacity >= minCapacity ? newCapacity : minCapacity;
            elements = newArray(newCapacity);
            System.arraycopy(oldData, 0, elements, 0, size);
        }
    }

    public E get(int index) {
        checkIndex(index);
        return elements[index];
    }

    public int indexOf(Object elem) {
        // A null argument matches null slots; otherwise equals is called on the argument, never on
        // stored elements.
        if (elem == null) {
            for (int i = 0; i < size; i++) {
                if (elements[i] == null) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < size; i++) {
                if (elem.equals(elements[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int lastIndexOf(Object elem) {
        if (elem == null) {
            for (int i = size - 1; i >= 0; i--) {
                if (elements[i] == null) {
                    return i;
                }
            }
        } else {
            for (int i = size - 1; i >= 0; i--) {
                if (elem.equals(elements[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    public E remove(int index) {
        checkIndex(index);
        modCount++;
        E oldValue = elements[index];

        // Elements after index shift left by one; the old value is released only after it has left
        // the list.
        int numMoved = size - index - 1;
        if (numMoved > 0) {
            System.arraycopy(elements, index + 1, elements, index, numMoved);
        }
        elements[--size] = null; // Let gc do its work
        releaseElement(oldValue);
        return oldValue;
    }

    protected void removeRange(int fromIndex, int toIndex) {
        modCount++;
        // Removes [fromIndex,toIndex), e.g. size 6, from 1 to 3: slots 1 and 2 are released, the
        // three elements from slot 3 move down to slot 1, and slots 5 and 4 are nulled.
        int numMoved = size - toIndex;
        for (int i = fromIndex; i < toIndex; i++) {
            releaseElement(elements[i]);
        }

        System.arraycopy(elements, toIndex, elements, fromIndex, numMoved);

        // Let gc do its work
        int newSize = size - (toIndex - fromIndex);
        while (size != newSize) {
            elements[--size] = null;
        }
    }

    public E set(int index, E element) {
        checkIndex(index);
        // The new value is retained before the old one is released, so putting the same element
        // back keeps it retained throughout.
        retainElement(element);
        E oldValue = elements[index];
        elements[index] = element;
        releaseElement(oldValue);
        return oldValue;
    }

    /**
     * Capacity can exceed size; removal paths null the slots from size upward.
     */
    private transient E[] elements;

    /**
     * Not transient, so it is serialized with the list; clone resets it to null.
     */
    private Object parent;

    private int size;

    public ParentArray(int initialCapacity) {
        super();
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
        }
        // Zero is allowed; the first add then grows the array to one slot.
        elements = newArray(initialCapacity);
    }

    @SuppressWarnings("unchecked")
    private E[] newArray(int size) {
        // Always an Object[] under an unchecked cast, which is why toArray() hands back a plain
        // Object[].
        return (E[]) new Object[size];
    }

    public ParentArray() {
        this(8);
    }

    public void add(int index, E element) {
        if (index > size || index < 0) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }

        ensureCapacity(size + 1);
        // Shifts index..size-1 right by one after capacity is ensured; an index equal to size
        // appends.
        System.arraycopy(elements, index, elements, index + 1, size - index);
        retainElement(element);
        elements[index] = element;
        size++;
    }

    public boolean addAll(int index, Collection<? extends E> c) {
        if (index > size || index < 0) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        E[] a = newArray(c.size());
        c.toArray(a);
        int numNew = a.length;
        for (E o : a) {
            retainElement(o);
        }
        ensureCapacity(size + numNew); // Increments modCount
        int numMoved = size - index;
        if (numMoved > 0) {
            // Existing elements from index move up by numNew to open a gap for the new ones.
            System.arraycopy(elements, index, elements, index + numNew, numMoved);
        }

        System.arraycopy(a, 0, elements, index, numNew);
        size += numNew;
        return numNew != 0;
    }

    protected abstract E copyElement(E e);

    public boolean contains(Object elem) {
        return indexOf(elem) >= 0;
    }

    public Object getParent() {
        return parent;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public ParentArray(Collection<? extends E> c) {
        super();
        this.parent = null;
        size = c.size();
        // Capacity is size plus ten percent, computed in long so large sizes cannot overflow, e.g.
        // 100 gives 110; toArray fills this array in place because it is large enough.
        elements = newArray((int) Math.min(size * 110L / 100L, Integer.MAX_VALUE));
        c.toArray(elements);
        for (E o : elements) {
            retainElement(o);
        }
    }

    /**
     * Constructs an array containing the elements of the specified collection,
     * in the order they are returned by the collection's iterator. The array
     * is created with some spare capacity beyond the size of the collection.
     *
     * @param c the collection whose elements are to be placed into this array.
     * @param p the parent object
     */
    public ParentArray(Object p, Collection<? extends E> c) {
        super();
        // Same as the constructor above, but with the given parent stored.
        this.parent = p;
        size = c.size();
        elements = newArray((int) Math.min(size * 110L / 100L, Integer.MAX_VALUE));
        c.toArray(elements);
        for (E o : elements) {
            retainElement(o);
        }
    }

    protected abstract void releaseElement(E e);

    public int size() {
        return size;
    }

    protected abstract void retainElement(E o);

    public void setParent(Object p) {
        // Clearing the parent releases stored values before the field changes; setting one retains
        // them after it.
        if (p == null) {
            for (E e : elements) {
                releaseElement(e);
            }
        }

        parent = p;
        if (p != null) {
            int n = elements.length;
            for (int i = 0; i < n; i++) {
                retainElement(elements[i]);
            }
        }
    }

    public Object[] toArray() {
        // Returns a copy of the first size slots, so later list changes do not show in it.
        E[] a = newArray(size);
        System.arraycopy(elements, 0, a, 0, size);
        return a;
    }

    public void trimToSize() {
        // Shrinks capacity to size, e.g. to zero for an empty list, copying only the live slots.
        modCount++;
        int oldCapacity = elements.length;
        if (size < oldCapacity) {
            E[] oldData = elements;
            elements = newArray(size);
            System.arraycopy(oldData, 0, elements, 0, size);
        }
    }

    public <K> K[] toArray(K[] a) {
        // An array that is too small is replaced by a new one of the same component type; a larger
        // one gets null right after the last element, as the List contract asks.
        if (a.length < size) {
            a = (K[]) Array.newInstance(
                    a.getClass().getComponentType(), size);
        }
        System.arraycopy(elements, 0, a, 0, size);
        if (a.length > size) {
            a[size] = null;
        }

        return a;
    }
}
