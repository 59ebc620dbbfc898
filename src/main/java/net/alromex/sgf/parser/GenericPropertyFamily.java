package net.alromex.sgf.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.Game;
import net.alromex.sgf.GenericProperty;
import net.alromex.sgf.Node;

/**
 * This class defines the properties that a property family recognizes, and the
 * data it contains.
 */
public interface GenericPropertyFamily extends PropertyConstants {
    public void addProp(GenericProperty prop);

    public FamilyValue createDataClass();

    public Class<? extends FamilyValue> getDataClass();

    /**
     * These bits are ORed into a NodeDataContainer's group flags whenever a property of this
     * family is added. Bit 8 makes NodeDataContainer.toString write FamilyRoot properties first.
     */
    public int getGroup();

    public int getPriority();

    public Iterator<String> getPropIterator();

    public GenericProperty getProperty(String id);

    /**
     * @return null if the combination is not document changing, otherwise an
     *         object containing the details of the change.
     */
    public Object getTreeMessage(FamilyValue data);

    public int getTreeMessagePriority(FamilyValue data);

    public void parseNode2SGF(Game game, Node node,
            NodeDataContainer container);

    /**
     * data holds only this family's properties, as grouped by NodeDataContainer.getFamilies.
     */
    public FamilyValue parseSGF2Node(Game game, Node node,
            HashMap<GenericProperty, ArrayList<PropertyValue>> data);

    public void setPriority(int prio);

    public boolean treeDataChanges();
}
