/*
 * Describes a game source by a type name, a numeric priority and a disabled flag, all fixed at
 * construction. The typeOrders table ranks the known type names; compareTo sorts by priority, then
 * by that rank, then by the flag, and value() blends priority and rank into one score. compareTo
 * and value() unbox the rank directly, so they expect type to be one of the table's keys.
 */
package net.alromex.sgf.search.engine;

import java.util.HashMap;

public class SourceProp implements Comparable<SourceProp> {
    public static SourceProp unknown = new SourceProp();
    public static SourceProp disabledProp = new SourceProp(true);
    /**
     * Rank per type name; higher ranks sort later in compareTo and weigh more in value().
     */
    static final HashMap<String, Integer> typeOrders = new HashMap<>();

    static {
        typeOrders.put( "PRO", 10 );
        typeOrders.put( "AMASTRONG", 8 );
        typeOrders.put( "AMA", 6 );
        typeOrders.put( "TSUMEGO", 4 );
        typeOrders.put( "MISC", 1 );
    }

    private final String type;
    private final int priority;
    private final boolean disabled;

    private SourceProp() {
        type = "MISC";
        priority = 0;
        disabled = false;
    }

    /**
     * Gives -1 for any name missing from the table, null included.
     */
    public static int getTypeOrder( String type ) {
        Integer ro = typeOrders.get( type );
        return ro != null ? ro : -1;
    }

    @Override
    public boolean equals( Object o ) {
        if ( ! (o instanceof SourceProp) ) return false;
        SourceProp sp = (SourceProp) o;
        return getPriority() == sp.getPriority() &&
                getType().equals( sp.getType() ) &&
                isDisabled() == sp.isDisabled();
    }

    @Override
    public int compareTo( SourceProp o ) {
        int i = Integer.compare( priority, o.priority );
        if ( i != 0 ) return i;
        // Example: PRO and AMA with equal priority compare 10 against 6, so PRO sorts after AMA.
        i = Integer.compare( typeOrders.get( type ), typeOrders.get( o.type ) );
        if ( i != 0 ) return i;
        return Boolean.compare( disabled, o.disabled );
    }

    private SourceProp( boolean disabled ) {
        this.type = "MISC";
        this.priority = 0;
        this.disabled = disabled;
    }

    public SourceProp( String type, int priority ) {
        this.type = type;
        this.priority = priority;
        disabled = false;
    }

    public SourceProp( String type, int priority, boolean disabled ) {
        this.type = type;
        this.priority = priority;
        this.disabled = disabled;
    }

    public int getPriority() {
        return priority;
    }

    public String getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return type.hashCode() + 123 +
                priority * 1234 + ( disabled ? 435 : 0 );
    }

    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public String toString() {
        return "SourceProp[type=" + type + ",pri=" + priority + ",dis=" +
                disabled + "]";
    }

    public double value() {
        double l = typeOrders.get( type );
        // Priority 30 of type PRO gives 30 * 0.95 / 30 + 10 * 0.05 / 10 = 0.95 + 0.05 = 1.0, while
        // priority 0 of type MISC gives 0.005.
        return ( priority * 0.95 ) / 30.0 + l * 0.05 / 10;
    }
}
