/*
 * Keeps listeners as alternating type and listener entries in one array. Every add or remove, done
 * under the object lock, replaces the array with a new copy, so readers work on whichever array
 * they read. Lookups match the registered type by identity, not by subtype, and return newest
 * first. Serialization keeps only serializable listeners and rebuilds them in registration order.
 */
package net.alromex.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.EventListener;
import java.util.Iterator;

public class EventMulticaster implements Serializable {

  private static final Object[] EMPTY = new Object[0];

  /**
   * Even slots hold the Class a listener was added under, and odd slots hold the listener, so the
   * length is always twice the listener count. The shared EMPTY array stands for no listeners.
   */
  private transient Object[] listenerPairs = EMPTY ;

  private int countListenersOfType(Object[] arr, Class<?> type) {
    int c = 0;
    for (int i = 0; i < arr.length; i+=2) {
      if (type == arr[i]) {
        c++;
      }
    }
    return c;
  }

 /**
  * Reads the ordered list of listeners and their types, one at a time,
  * and adds each one to the listener list, with its type.
  *
  * @param s the ObjectInputStream to read
  * @throws IOException if the stream encounters an error
  * @see #writeObject
  */
 @SuppressWarnings("unchecked")
 private void readObject(ObjectInputStream s)
   throws IOException, ClassNotFoundException {
   // Deserialization leaves transient fields null, and add compares against EMPTY, so the field is
   // reset first.
   listenerPairs = EMPTY ;
   s.defaultReadObject();
   Object l;
   while ((l = s.readObject()) != null) {
     // Each entry is a class name followed by its listener. The null that writeObject writes last
     // ends the loop.
     ClassLoader cl = Thread.currentThread().getContextClassLoader();
     EventListener lis = (EventListener) s.readObject();
     add((Class<EventListener>) Class.forName((String)l, true, cl), lis);
   }
 }

  /**
   * Serializes all registered listeners and their types.
   *
   * @param s the ObjectOutputStream to write
   * @throws IOException if the stream encounters an error
   * @see #readObject
   */
  private void writeObject(ObjectOutputStream s) throws IOException {
    Object[] llp = listenerPairs;
    s.defaultWriteObject();

    for (int i = 0; i < llp.length; i+=2) {
      Class<?> t = (Class<?>) llp[i];
      EventListener lis = (EventListener) llp[i + 1] ;
      // Listeners that are not serializable are left out, together with their type name.
      if (lis!= null && lis instanceof Serializable) {
        s.writeObject(t.getName());
        s.writeObject(lis);
      }
    }
    s.writeObject(null);
  }

  public synchronized <T extends EventListener> void add(Class<T> type, T l) {
    if (null == l) {
      return;
    }
    if (!type.isInstance(l)) {
      throw new IllegalArgumentException("Listener " + l
                                           + " is not of type " + type);
    }
    Object[] cur = listenerPairs;
    // Both branches build a fresh array, so a reader holding the old array never sees a
    // half-written pair.
    if (cur == EMPTY) {
      Object[] newEntries = new Object[2];
      newEntries[0] = type;
      newEntries[1] = l;
      listenerPairs = newEntries;
    } else {
      int size = cur.length;
      Object[] newEntries = new Object[size + 2];
      System.arraycopy(cur, 0, newEntries, 0, size);
      newEntries[size] = type;
      newEntries[size + 1] = l;
      listenerPairs = newEntries;
    }
  }


  @SuppressWarnings("unchecked")
  public <T extends EventListener> T getIfType(int i, Class<T> type) {
    Object[] cur = listenerPairs ;
    int size = cur.length ;
    // i counts listeners, not array slots, so listener 1 sits at slots 2 and 3. A mismatched type
    // or an out-of-range index gives null.
    int pos = 2 * i ;
    if (size > pos+1) {
      if (cur[pos] == type) {
        return (T) cur[pos+1];
      }
    }
    return null ;
  }


  public int getListenerCount() {
    return listenerPairs.length/2 ;
  }


  @SuppressWarnings("unchecked")
  public <T extends EventListener> T[] getListeners(Class<T> type) {
    Object[] llp = listenerPairs;
    int n = countListenersOfType(llp, type);
    T[] result = (T[])Array.newInstance(type, n);
    int j = 0;
    // Scanning from the end fills the result newest first. n was counted beforehand, so the result
    // array has exactly the right size.
    for (int i = llp.length-2; i >= 0; i-=2) {
      if (llp[i] == type) {
        result[j++] = (T) llp[i+1];
      }
    }
    return result ;
  }

  public synchronized  <T extends EventListener> void remove(Class<T> type, T l) {
    if (null == l) {
      return;
    }
    if (!type.isInstance(l)) {
      throw new IllegalArgumentException("Listener " + l
                                             + " is not of type " + type);
    }
    // Is l on the list?
    int index = -1;
    // The search starts from the newest pair, so a listener added twice under one type loses its
    // latest registration.
    for (int i = listenerPairs.length-2; i >= 0; i-=2) {
      if ((listenerPairs[i] == type) &&
            (listenerPairs[i+1].equals(l) == true)) {
        index = i;
        break;
      }
    }

    // If so,  remove it
    if (index != -1) {
      Object[] cur = listenerPairs ;
      if (cur.length == 2) {
        listenerPairs = EMPTY;
      } else {
        Object[] next = new Object[cur.length-2];
        System.arraycopy(cur, 0, next, 0, index);
        // Example: with pairs [A,a,B,b,A,c], removing b gives index 2 and a new length of 4. The
        // first copy takes slots 0-1, and this copy moves slots 4-5 into 2-3. Removing c (index 4)
        // needs only the first copy.
        if (index < next.length) {
          System.arraycopy(listenerPairs, index+2,
                           next, index, next.length - index);
        }
        listenerPairs = next;
      }
    }
  }

  public int getListenerCount(Class<?> type) {
    return countListenersOfType(listenerPairs, type);
  }

  public <T extends EventListener> Iterable<T> iterator(Class<T> type) {
    return new ListenerIterable<T>(this, type);
  }

  static class ListenerIterable<T extends EventListener> implements Iterable<T> {

    private Class<T> type;
    private EventMulticaster multicaster;

    ListenerIterable(EventMulticaster ds, Class<T> type) {
      multicaster = ds ;
      this.type = type;
    }

    @Override
    public Iterator<T> iterator() {
      return new ListenerIterator<T>(multicaster, type);
    }
  }

  /**
   * Iterates, newest first, over the listeners registered with exactly type T.
   *
   * @param <T> type of listener for iteration to find and return
   */

  static class ListenerIterator<T extends EventListener> implements Iterator<T> {

    private Class<T> type;

    EventMulticaster multicaster;
    private int index ;

    protected ListenerIterator(EventMulticaster multicaster, Class<T> type) {
      this.multicaster = multicaster;
      // Starts at the last listener and walks down, matching the newest-first order of
      // getListeners.
      this.index = multicaster.getListenerCount()-1;
      this.type = type;
    }

    /**
     * Leaves index on the matching listener, so repeated hasNext calls find the same one, and next
     * then steps past it. At the end it drops the multicaster reference.
     */
    public T findNextListener() {
      while (true) {
        if (index < 0) {
          multicaster = null ;
          return null ;
        } else {
          T l = multicaster.getIfType(index, type) ;
          if (l != null) {
            return l  ;
          } else {
            --index ;
          }
        }
      }
    }

    @Override
    public T next() {
      T result = findNextListener();
      if (index >= 0) {
        --index ;
      }
      return result;
    }

    @Override
    public boolean hasNext() {
      return findNextListener() != null ;
    }
  }
}
