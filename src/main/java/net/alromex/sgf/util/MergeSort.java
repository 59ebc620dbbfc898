/*
 * Sorts an array in place with a top-down merge sort whose order comes from the abstract
 * compareElementsAt. sort sets the shared fields a and t, recursion splits inclusive index ranges,
 * merge combines two halves through t, and both fields are cleared afterwards, so one instance
 * must not sort two arrays at once.
 */
package net.alromex.sgf.util;

import java.lang.reflect.Array;

public abstract class MergeSort<E> {

    protected E[] a; // array to be sorted
    protected E[] t; // auxiliary array


    public MergeSort() {

    }

    public abstract int compareElementsAt(E e1, E e2);

    protected void merge(int i, int j, int k) {
        int ind = i;
        int indL = i;
        int indR = j + 1;
        while (indL <= j && indR <= k) {
            // Strict less-than takes the left element on ties, so equal elements keep their input
            // order.
            if (compareElementsAt(a[indR], a[indL]) < 0) {
                t[ind++] = a[indR++];
            } else {
                t[ind++] = a[indL++];
            }
        }

        if (indL <= j) {
            while (indL <= j) {
                t[ind++] = a[indL++];
            }
        } else {
            while (indR <= k) {
                t[ind++] = a[indR++];
            }
        }

        // Copy temporary buffer back to array
        indL = i;
        while (indL <= k) {
            a[indL] = t[indL];
            indL++;
        }
    }

    protected void mergeSort(int i, int k) {
        if (i == k) {
            return;
        }

        // Halves inclusive bounds, e.g. i=0, k=4 gives j=2 and the halves [0,2] and [3,4].
        int j = (i + k) / 2;

        mergeSort(i, j);
        mergeSort(j + 1, k);
        merge(i, j, k);
    }

    public void sort(E[] a) {

        if (a == null || a.length <= 1) {
            return;
        }
        int n = a.length;
        // Allocated with the array's runtime component type so that t can hold the same elements.
        t = (E[]) Array.newInstance(a.getClass().getComponentType(), n);
        this.a = a;
        mergeSort(0, n - 1);
        t = null;
        this.a = null;
    }

}
