package net.alromex.sgf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.SortedMap;
import java.util.TreeMap;

import net.alromex.sgf.property.BoardObjectArray;
import net.alromex.sgf.property.TextSorter;
import net.alromex.sgf.util.ParentArray;
import net.alromex.sgf.view.BoardTransform;
import net.alromex.sgf.view.Diagram;

/**
 * Base class for all SGFproperties.
 */
public abstract class  FamilyValue implements Serializable,Cloneable {
    /**
     * Flags are single bits so several can be or'ed together. setWarningType stores them in a
     * byte, so only the low eight bits are kept.
     */
    public final static int WARN_NONE = 0x00;
    public final static int WARN_ALTERNATION = 0x01;
    public final static int WARN_MOVEPOS = 0x02;
    public final static int WARN_MARKOVERLAPP = 0x04;
    
    /**
     * On deserialization readResolve swaps the read copy for this shared static sorter, so every
     * value keeps using the one instance.
     */
    static protected final TextSorter textSorter = new TextSorter() {
        protected Object readResolve() {
            return textSorter;
        }
    };
    
    private byte warningType = WARN_NONE;
    private Node node;

    /**
     * Only String values contribute text; any other type, and null, yields an empty string.
     */
    public static String combineSGFString(Object val) {
        if (val instanceof String)
            return val.toString();
        else
            return "";
    }

    /**
     * Copy the map, sharing the reference to its sorting comparator.
     * 
     * @param cmap Map to be copied.
     * 
     * @return Copy of the map.
     */
    protected static TreeMap<String,String> copyMap(TreeMap<String,String> cmap) {
        // A null map gives null, so callers can copy optional maps without checking first.
        if (cmap == null) {
            return null;
        }
        
        // Reusing the source comparator keeps the copy in the same key order. A plain new TreeMap
        // would fall back to natural ordering.
        TreeMap<String,String> rc = new TreeMap<>(cmap.comparator());
        
        rc.putAll(cmap);

        return rc;
    }

    /**
     * Lets the owning node refresh derived state before a cached field is read. A value not
     * attached to a node has nothing to refresh.
     */
    protected void checkCache() {
        if (node == null) {
            return;
        }
        
        node.checkCache();
    }

    /**
     * Shallow copy detached from its node; arrays and maps are still shared, so subclasses copy
     * them with copyArray and copyMap. The null branch cannot run, since this class implements
     * Cloneable.
     */
    public Object clone() {
        try {
            FamilyValue rc = (FamilyValue) super.clone();

            rc.node = null;
            
            return rc;
        } catch (CloneNotSupportedException ignore) {
            return null;
        }
    }

    /**
     * The cloned array is re-parented to this value, so it no longer points at the value it was
     * copied from.
     */
    protected <T extends BoardObject>BoardObjectArray<T>copyArray(BoardObjectArray<T>array) {
        if (array == null) {
            return null;
        }
        
        @SuppressWarnings("unchecked") BoardObjectArray<T>rc = (BoardObjectArray<T>) array.clone();
        
        rc.setParent(this);
        
        return rc;
    }

    /**
     * Apply value of property into game structure.
     *
     * @param game Game or editor context
     * @param node Node for which property is applied.
     * @param diagram Diagram where the property resides.
     * @param isCurrent {@code true} if property value is from current move.
     */
    public abstract void applyValue(Game game, Node node, Diagram diagram, boolean isCurrent);

    /**
     * Clear value of property from game structure.
     *
     * @param game Game or editor context
     * @param node Node for which property is cleared.
     * @param diagram Diagram where the property resides.
     */
    public abstract void clearValue(Game game, Node node, Diagram diagram);

    /**
     * Return {@link FamilyDef} for this property.
     *
     * @return Definition for this property.
     */
    public abstract FamilyDef getFamily();
    
    /**
     * Return long text values for this property.
     * @return Map of long text values.
     */
    @SuppressWarnings("static-method")
    public SortedMap<String,String> getLongValues() {
        return null;
    }
    
    public Node getNode() {
        return this.node;
    }

    /**
     * Return text values for this property.
     *
     * @return Map of text values.
     */
    @SuppressWarnings("static-method")
    public SortedMap<String,String> getTextValues() {
        return null;
    }

    /**
     * Returns warning type for the property - used to create game management warnings.
     * @return Warning type
     * @see #WARN_NONE
     * @see #WARN_MOVEPOS
     * @see #WARN_MARKOVERLAPP
     * @see #WARN_ALTERNATION
     */
    public int getWarningType() {
        // The node may recompute warnings here, so the flags returned are current.
        checkCache();
        return this.warningType;
    }

    /**
     * Determines if the property (used mainly for {@link net.alromex.sgf.property.ValueComment}) is empty and can be removed.
     *
     * @return The object is
     * considered empty.
     */
    public boolean isEmpty() {
        return false;
    }

    /**
     * Determines if the property has no relevant content.
     * 
     * @see #isEmpty()
     *
     * @return The object is considered to have no relevant content.
     */
    public boolean neutralContent() {
        return isEmpty();
    }
    
    /**
     * Returns {@code true} if the property needs {@link #transformExtra(Game, BoardTransform)} handling.
     *
     * @return {@code true} if extra transform handling is needed.
     */
    public boolean isTransformExtra() {
        return false;
    }

    /**
     * Merge values from another property value into this one.
     * @param source Property value to merge from.
     * 
     * @see #getFamily()
     */
    public void merge(FamilyValue source) {
        // empty implementation
    }

    /**
     * Set node for the property.
     * @param node Property parent node
     */
    public void setNode(Node node) {
        this.node = node;
    }

    /**
     * Set warning type for the property. 
     * @param warning Warning type(s) or'ed together.
     */
    public void setWarningType(int warning) {
        // The byte cast drops every bit above the low eight.
        this.warningType = (byte) warning;
    }

    public void swapColors() {
        // empty implementation
    }

    /**
     * Base handling reacts only to colour inversion, and swapColors does nothing unless a subclass
     * overrides it.
     */
    public void transformExtra(Game game,BoardTransform transf) {
        if (transf.invertColor) {
            swapColors();
        }
    }

    /**
     * Merge board objects by position from source array - only objects with not-already-existing position are merged.
     * @param target Target array.
     * @param source Source array.
     */
    protected <T extends BoardObject> void mergeByPosition(BoardObjectArray<T>target,BoardObjectArray<T>source) {
        // Target positions are collected first. The set is not updated while adding, so two source
        // objects sharing a position missing from target are both added.
        HashSet<BoardPosition>positions = new HashSet<>();

        for (int counter = 0; counter < target.size(); counter++) {
            BoardObject obj = target.get(counter);             
            positions.add(obj.getPosition());
        }
        
        for (int counter = 0; counter < source.size(); counter++) {
            BoardObject obj = source.get(counter);
            if (!positions.contains(obj.getPosition())) {
                ((ParentArray) target).add(obj);
            }
        }
    }

    /**
     * Keeps in target only objects whose position also occurs in source. An empty source empties
     * target.
     */
    protected <T extends BoardObject>void removeMissingObjects(BoardObjectArray<T>target,BoardObjectArray<T>source) {
        HashSet<BoardPosition>positions = new HashSet<>();

        for (int counter = 0; counter < source.size(); counter++) {
            BoardObject obj = source.get(counter); 
            
            positions.add(obj.getPosition());
        }
        
        ArrayList<T>removals = new ArrayList<>();
        
        for (int counter = 0; counter < target.size(); counter++) {
            T obj = target.get(counter);
            if (!positions.contains(obj.getPosition())) {
                removals.add(obj);
            }
        }
        
        // Removal happens after the scan, so indices stay valid while iterating.
        target.removeAll(removals);
    }

    /**
     * Moves ownership: the old array loses its parent and the new one gets this value. The same
     * instance is returned untouched, so it is never detached. The caller must store the result in
     * its field.
     */
    protected <T extends BoardObject> BoardObjectArray<T>replaceArray(BoardObjectArray<T>dest,BoardObjectArray<T>src) {
        if (dest == src) {
            return dest;
        }
        
        if (dest != null) {
            dest.setParent(null);
        }
        
        if (src != null) {
            src.setParent(this);
        }
        
        return src;
    }
}
