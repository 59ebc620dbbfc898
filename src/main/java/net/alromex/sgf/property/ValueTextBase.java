package net.alromex.sgf.property;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.alromex.sgf.FamilyValue;

/**
 * Base class for values that contain only plain text.
 */

public abstract class ValueTextBase extends FamilyValue {

    /**
     * Both maps are ordered by textSorter. longValues stays null unless the constructor was asked
     * for long text.
     */
    private TreeMap<String, String> textValues;
    private TreeMap<String, String> longValues;

    public ValueTextBase(boolean hasLongText)   {
        textValues = new TreeMap<>(textSorter);
        if (hasLongText)    {
            longValues = new TreeMap<>(textSorter);
        }        
    }

    /**
     * Merges string maps using given separator for string concatenation.
     * @param tolist
     * @param fromlist
     * @param separator 
     */
    private void mergeValues(TreeMap<String, String> tolist, TreeMap<String, String> fromlist, String separator)  {
        // Example with separator " ": "x" + "y" gives "x y"; "" + "y" gives "y"; "x" + "" keeps
        // "x".
        for (Map.Entry<String, String> e : fromlist.entrySet()) {
            String k = e.getKey();
            String v = e.getValue();
            // A key found only in fromlist is copied over unchanged.
            if (!tolist.containsKey(k))  {
                tolist.put(k, v);
            }
            else  {
                String v2 = tolist.get(k);
                if (v2.length() == 0)  {
                    tolist.put(k, v);
                }
                else    {
                    if (v.length() > 0)    {
                        tolist.put(k, v2 + separator + v);
                    }
                }
            }
        }
    }

    /**
     * Clones the value object.
     */    
    @Override
    public Object clone()    {
        ValueTextBase vt = (ValueTextBase)super.clone();
        vt.textValues = copyMap(textValues);
        // longValues is null here when this object was built without long text.
        vt.longValues = copyMap(longValues);
        return vt;
    }

    /**
     * Gets a text string value by key (title). 
     *
     * @param       title The title for the text field
     * @return      The content or null
     */
    public String getTextValue(String title)  {
        if (textValues == null) return null;
        return textValues.get(title);
    }


//---- combined getters/setters ----

    /**
     * Merge this values from given valueobject to this valueobject.
     * Strings are handled in specific way - if there is no duplicate
     * title, the title-value pair is merged. If there is duplicate,
     * and the old value is empty, the new value replaces the old one.
     * Otherwise values are concatenated using space separator
     * (newline for long values).
     *
     * @param       fv     valueobject to be merged with this
     */
    @Override
    public void merge(FamilyValue fv)   {
        super.merge(fv);
        // Any FamilyValue that is not a ValueTextBase fails this cast with ClassCastException.
        ValueTextBase vt = (ValueTextBase)fv;
        // If this object has long values, fv must have them too, because its map is iterated.
        if (longValues != null) {
            mergeValues(longValues, vt.longValues, "\n");
        }
        mergeValues(textValues, vt.textValues, " ");
    }

    /**
     * Sets the long text field value.
     * @param address Address where field value is to be stored
     * @param value New string value or null if value to be deleted
     */
    public void setLongValue(String address, String value)   {
        // Only valid when long text was enabled; otherwise getLongValues() returns null.
        if (value == null)  {
            getLongValues().remove(address);
        } else {
            getLongValues().put(address, value);
        }
    }    

    /**
     * Sets the text field value.
     * @param address Address where field value is to be stored
     * @param value New string value or null if value to be deleted
     */
    public void setTextValue(String address, String value)   {
        if (value == null)  {
            getTextValues().remove(address);
        } else {
            getTextValues().put(address, value);
        }
    }    

    @Override
    public SortedMap<String, String> getLongValues() {
        return this.longValues;
    }

    @Override
    public SortedMap<String, String> getTextValues() {
        return this.textValues;
    }

    @Override
    public String toString() {
        return "ValueTextBase(fieldTextValues=" + textValues + ", fieldLongValues=" + longValues + ")";
    }
}
