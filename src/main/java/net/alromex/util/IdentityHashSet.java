/*
 * Builds a set on an IdentityHashMap, using its keys as the elements and Boolean.TRUE as a
 * placeholder value.
 */
package net.alromex.util;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * A set that compares its elements by identity (==) rather than equals().
 */
public class IdentityHashSet<E> extends AbstractSet<E> {

  private final IdentityHashMap<E, Boolean> map = new IdentityHashMap<>();

  @Override
  public boolean add(E e) {
    // put returns the previous value, which is never null here, so a null result means the element
    // was new.
    return map.put(e, Boolean.TRUE) == null;
  }

  @Override
  public boolean contains(Object o) {
    // Lookups use ==, so an equal but distinct object is not found.
    return map.containsKey(o);
  }

  @Override
  public boolean remove(Object o) {
    return map.remove(o) != null;
  }

  @Override
  public Iterator<E> iterator() {
    return map.keySet().iterator();
  }

  @Override
  public int size() {
    return map.size();
  }
}
