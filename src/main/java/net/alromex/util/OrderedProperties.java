/*
 * Properties whose entries live in a LinkedHashMap, so enumerations, key sets, entry sets and
 * value views follow the order in which keys were first put. Each overridden method delegates to
 * that map rather than to the inherited Hashtable storage. getProperty still falls back to the
 * defaults chain as Properties does.
 */
package net.alromex.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class OrderedProperties extends Properties {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Adapts one iterator of the backing map to both Enumeration and Iterator. remove passes
     * through, so a removal made through it deletes from the map.
     */
    private class
        IteratorEnumeration
            implements Enumeration<Object>, Iterator<Object> {
        
        Iterator<Object> iterator;

        IteratorEnumeration (Iterator<Object> i) {
            iterator = i;
        }
        
        public boolean hasMoreElements() { return iterator.hasNext(); }
        public boolean hasNext() { return iterator.hasNext(); }
        public Object next () { return iterator.next(); }
        public Object nextElement() { return iterator.next(); }
        public void remove () { iterator.remove(); }
        
    }
    
    /**
     * Putting an existing key again replaces its value but keeps the key's original position in
     * the order.
     */
    private final Map<Object, Object> map = new LinkedHashMap<>();
    
    @Override
    public synchronized void clear() {
        map.clear();
    }
    
    @Override
    public String getProperty (String key) {
        // Non-String values count as absent here, so a key holding an Integer falls through to
        // defaults exactly as a missing key does.
        Object oval = map.get (key);
        String sval = (oval instanceof String) ? (String)oval : null;
        return ((sval == null)
                ? ((defaults == null) ? null : defaults.getProperty (key))
                : sval);
    }

    @Override
    public synchronized boolean contains (Object value) {
        // As in Hashtable, contains tests values, not keys.
        return map.containsValue (value);
    }

    @Override
    public synchronized boolean containsKey (Object key) {
        return map.containsKey (key);
    }

    @Override
    public boolean containsValue (Object value) {
        return map.containsValue (value);
    }

    @Override
    public synchronized Enumeration<Object> elements() {
        return new IteratorEnumeration (map.values().iterator());
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        // Returns a live view without locking: changes through it alter the map, and iterating it
        // is not guarded by this object's monitor.
        return map.entrySet();
    }

    @Override
    public synchronized Object get (Object key) {
        return map.get (key);
    }

    @Override
    public Set<Object> keySet() {
        return map.keySet();
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        return new IteratorEnumeration (map.keySet().iterator());
    }

    @Override
    public synchronized Object put (Object key, Object value) {
        return map.put (key, value);
    }

    @Override
    public synchronized void putAll (Map<?, ?> t) {
        map.putAll (t);
    }

    @Override
    public synchronized Object remove (Object key) {
        return map.remove (key);
    }

    @Override
    public synchronized int size() {
        return map.size();
    }

    @Override
    public synchronized boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Collection<Object> values() {
        return map.values();
    }
    
}
