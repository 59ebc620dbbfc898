/*
 * Orders property ids by sort keys kept in one static map shared by all instances and filled from
 * PropDef constructors. Ids with a key come before ids without one, keyed ids compare by key, and
 * the rest fall back to plain string order.
 */
package net.alromex.sgf.property;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;

public class TextSorter implements Comparator<String>, Serializable {
    static HashMap<String, String> order = null;

    public static void addOrder(String id, String ord) {
        // The map is created on the first registration; registering an id again replaces its
        // earlier key.
        if( order==null )
            order = new HashMap<String, String>();
        order.put(id, ord);
    }
    @Override
    public int compare(String o1, String o2) {
        if( o1.equals(o2) )
            return 0;
        if( order != null ) {
            String s1 = order.get(o1);
            String s2 = order.get(o2);
            // If either id has a key, the keyed one sorts first; e.g. o1 keyed, o2 not, gives -1.
            if (s1 != null || s2 != null) {
                if( s1==null )
                    return 1;
                if( s2==null )
                    return -1;
                return s1.compareTo(s2);
            }
        }
        return o1.compareTo(o2);
    }
}
