package net.alromex.sgf.parser;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.alromex.sgf.Game;
import net.alromex.sgf.GenericProperty;
import net.alromex.sgf.property.FamilyRoot;

/**
 * The NodeDataContainer object stores all data in a particular node of an SGF
 * file, together with links to the next node in the sequence, the first child
 * and the next sibling.
 */
public class NodeDataContainer {

    /**
     * This is the line which the start of this node occurs on in the SGF file.
     * Lines above 65535 are stored as 65535.
     */
    private short startLine = 0;


    /**
     * A node's variations are firstChild followed by the chain of sibling links from it.
     */
    private NodeDataContainer firstChild = null;

    private NodeDataContainer nextContainer = null;
    // in single parent list for single parents


    private NodeDataContainer sibling = null;
    // other children of parent

    private final HashMap<GenericProperty, List<PropertyValue>> properties; // collected
    // properties

    private short groupFlags = 0;

    public NodeDataContainer(int startLineNum) {
        properties = new HashMap<GenericProperty, List<PropertyValue>>(2);
        // The line is clamped to 0xFFFF, which reads back as -1 when stored in a short;
        // getStartLine masks it to 65535. For example, 70000 is stored as 65535.
        startLine = (short) (startLineNum > 0xFFFF ? 0xFFFF : startLineNum);
    }

    /**
     * Create the sgf text for a single property in the current container.
     *
     * @param ioSystem the configuration used to convert values.
     * @param prop the property.
     * @param b    the string buffer to accumulate the property into.
     */
    protected void appendProperty(GameIOConfig ioSystem, GenericProperty prop,
            StringBuilder b) {
        // This is called only with keys taken from properties, so l is not null here.
        List<PropertyValue> l = properties.get(prop);

        b.append(prop.getSGFId());

        // multiple occurrences
        for (int i = 0; i < l.size(); i++) {
            // Each stored value becomes one bracket pair, giving for example "AB[aa][bb]". A pair
            // is written as "[v1:v2]".
            b.append('[');
            // single/pair
            PropertyValue value = l.get(i);
            // A null entry, or a value with no elementary values, is written as "[]".
            if (value != null) {
                int count = value.getValueCount();
                if (count > 0)
                    b.append(value.getValue1().getSGFString(ioSystem));
                if (count > 1) {
                    b.append(':');
                    b.append(value.getValue2().getSGFString(ioSystem));
                }
            }
            b.append(']');
        }
    }

    public void addProperty(GenericProperty prop, PropertyValue[] propList) {
        // An empty array adds nothing: no key with an empty list is created and no group flags are
        // set.
        if (propList.length == 0)
            return;
        addProperty(prop, Arrays.asList(propList));
    }

    /**
     * Lets every property value added so far convert itself into its
     * internal form.
     *
     * @param game the game loading.
     */
    public void doInputConversion(Game game) {
        for (List<PropertyValue> propData : properties.values())
            for (int i = 0; i < propData.size(); i++)
                propData.get(i).doInputConversion(game);
    }

    /**
     * Counts firstChild and its sibling chain. The result is 0 when there is no child.
     */
    public int getChildCount() {
        NodeDataContainer ndc = firstChild;
        int index = 0;
        for (; ndc != null; ndc = ndc.getSibling())
            index++;
        return index;
    }

    /**
     * Groups properties by family for parseSGF2Node. Each list is a fresh copy, so callers may
     * change it without touching this node.
     */
    public HashMap<GenericPropertyFamily, HashMap<GenericProperty, ArrayList<PropertyValue>>> getFamilies() {
        HashMap<GenericPropertyFamily, HashMap<GenericProperty, ArrayList<PropertyValue>>> families =
                new HashMap<GenericPropertyFamily, HashMap<GenericProperty,
                ArrayList<PropertyValue>>>(4);

        for (Map.Entry<GenericProperty, List<PropertyValue>> entry : properties.entrySet()) {

            GenericProperty key = entry.getKey();
            HashMap<GenericProperty, ArrayList<PropertyValue>> hashMap =
                    families.get(key.getPropertyFamily());
            if (hashMap == null) {
                hashMap = new HashMap<GenericProperty, ArrayList<PropertyValue>>();
                families.put(key.getPropertyFamily(), hashMap);

            }
            ArrayList<PropertyValue> list = hashMap.get(key);
            if (list == null)
                hashMap.put(key, new ArrayList<PropertyValue>(entry.getValue()));
            else
                list.addAll(entry.getValue());
        }
        return families;
    }

    /**
     * Get the sgf representation of this node.
     *
     * @return the generated node string.
     */
    @Override
    public String toString() {
        return toString(null);
    }


    public String toStringTree() {
        NodeDataContainer child = getFirstChild();
        NodeDataContainer sibling = getNextContainer();

        StringBuilder b = new StringBuilder("\n");
        b.append(toString());
        if (child != null)
            b = new StringBuilder("\n(");
        if (sibling != null)
            b.append(sibling.toStringTree());
        else if (child != null)
            b.append(";");

        if (child != null) {
            b.append("\n)");
            while (child != null) {
                b.append("(");
                b.append(child.toStringTree());
                b.append("\n)");
                child = child.getSibling();
            }
        }
        return b.toString();
    }


    /**
     * Recursive routine that writes out a tree, including siblings and children.
     *
     * @param out output stream.
     * @throws java.io.IOException if the exception is thrown when writing data to output stream.
     */
    public void writeTree(Writer out) throws IOException {
        out.write("(");
        NodeDataContainer dc = this;
        while (dc != null) {
            out.write(dc.toString());
            out.write("\n");
            NodeDataContainer sibling = dc.getFirstChild();
            dc = dc.getNextContainer();
            if (sibling != null) {
                if (dc != null)
                    dc.writeTree(out);
                // then each child, starting from the first, as its own subtree
                while (sibling != null) {
                    sibling.writeTree(out);
                    sibling = sibling.getSibling();
                }
                break;
            }
        }
        out.write("\n)");
    }

    public String toString(GameIOConfig ioSystem) {
        StringBuilder b = new StringBuilder(";");

        Iterator<GenericProperty> props = properties.keySet().iterator();

        FamilyRoot fr = FamilyRoot.getFamilyRoot();

        // Group bit 8 means a FamilyRoot property may be present. Those properties are written
        // before all others.
        if ((getGroupFlags() & 8) != 0) {
            // have root properties, output those first
            while (props.hasNext()) {
                GenericProperty prop = props.next();
                if (prop.getPropertyFamily() == fr)
                    appendProperty(ioSystem, prop, b);
            }
        }
        // The remaining properties follow in HashMap iteration order, which has no fixed sequence.
        for (GenericProperty prop : properties.keySet()) {
            if (prop.getPropertyFamily() != fr)
                appendProperty(ioSystem, prop, b);
        }
        return b.toString();
    }

    public void addProperty(GenericProperty prop, List<PropertyValue> propList) {
        if (propList.isEmpty())
            return;
        // Values are copied into the node's own list, and propList itself is not kept. Repeated
        // calls for one property append to the same list.
        List<PropertyValue> list = properties.get(prop);
        if (list == null) {
            list = new ArrayList<PropertyValue>(propList.size());
            properties.put(prop, list);
        }
        list.addAll(propList);
        groupFlags |= prop.getPropertyFamily().getGroup();
    }

    /**
     * Unlike the list forms, this has no empty check, so a null oneValue is stored as an entry.
     */
    public void addProperty(GenericProperty prop, PropertyValue oneValue) {
        List<PropertyValue> list = properties.get(prop);
        if (list == null) {
            list = new ArrayList<PropertyValue>(1);
            properties.put(prop, list);
        }
        list.add(oneValue); // add the property value
        groupFlags |= prop.getPropertyFamily().getGroup();
    }

    public void addProperty(GenericProperty prop, ElementaryValue singleValue) {
        // A null value becomes a zero-count PropertyValue, which is written as "[]".
        if (singleValue == null)
            addProperty(prop, PropertyValue.getPropertyValue());
        else
            addProperty(prop, PropertyValue.getPropertyValue(singleValue));
    }

    public void addProperty(GenericProperty prop, ElementaryValue v1,
            ElementaryValue v2) {
        addProperty(prop, PropertyValue.getPropertyValue(v1, v2));
    }

    public NodeDataContainer getFirstChild() {
        return firstChild;
    }

    public int getGroupFlags() {
        return groupFlags;
    }

    /**
     * Get the next node in the same sequence.
     *
     * @return the next node object or null if none.
     */
    public NodeDataContainer getNextContainer() {
        return nextContainer;
    }

    /**
     * Get all values stored for a property.
     *
     * @param prop the property to return.
     * @return the list of values, or null if the property is not present.
     */
    public List<PropertyValue> getProperty(GenericProperty prop) {
        return properties.get(prop);
    }

    /**
     * Iterate, possibly unsorted, over property names present in the
     * NodeDataContainer.
     *
     * @return the iterator.
     */
    public Iterator<GenericProperty> getPropertyIterator() {
        return properties.keySet().iterator();
    }

    public NodeDataContainer getSibling() {
        return sibling;
    }

    /**
     * Get the value of the line from which we were loaded.
     *
     * @return the start line.
     */
    public int getStartLine() {
        // The mask undoes the short's sign extension, giving 0–65535.
        return startLine & 0xFFFF;
    }

    /**
     * Return true if this node has the indicated property in it.
     *
     * @param prop the property to be tested.
     */
    public boolean isPropertyPresent(GenericProperty prop) {
        return properties.containsKey(prop);
    }

    public void setFirstChild(NodeDataContainer v) {
        this.firstChild = v;
    }

    public void setNextContainer(NodeDataContainer v) {
        this.nextContainer = v;
    }

    public void setSibling(NodeDataContainer v) {
        this.sibling = v;
    }

}
