/*
 * Property family that can add or delete board objects in a node's value and list the objects a
 * node holds.
 */
package net.alromex.sgf;

import java.util.Collection;

import net.alromex.sgf.parser.GenericPropertyFamily;

/** 
 * A property family that manages board objects stored in a node's property.
 */
public interface BoardObjectSource extends GenericPropertyFamily {

    public FamilyValue addBoardObject(
            GameEditor gameEditor, Node node, Collection<? extends BoardObject> boardObjects);

    public FamilyValue deleteBoardObject(
            GameEditor gameEditor, Node node, Collection<? extends BoardObject> boardObjects);

    /**
     * Fills the two given collections instead of returning one; selected objects go to their own
     * collection.
     */
    public void getBoardObjects(Game game, Node node,
            Collection<BoardObject> boardObjects, Collection<BoardObject> selectedBoardObjects);
}
