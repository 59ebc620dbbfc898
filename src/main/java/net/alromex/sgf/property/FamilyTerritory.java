/*
 * Holds a node's territory marks from the SGF properties TB and TW as an array of BoardTerritory
 * inside a ValueTerritory. Add and delete change that array through a GameEditor, getBoardObjects
 * passes it to the board, and the parse methods convert it to and from SGF property values. Each
 * mark is black or white by its colour, with no empty colour as in setup. One shared instance is
 * built at class load and returned by getFamilyTerritory.
 */
package net.alromex.sgf.property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.alromex.sgf.BoardObject;
import net.alromex.sgf.BoardObjectSource;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Constants;
import net.alromex.sgf.FamilyDef;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.GenericProperty;
import net.alromex.sgf.Node;
import net.alromex.sgf.board.BoardTerritory;
import net.alromex.sgf.parser.NodeDataContainer;
import net.alromex.sgf.parser.PropertyValue;

public class FamilyTerritory extends FamilyDef
	implements BoardObjectSource {
	static FamilyTerritory territoryInstance = 
			new FamilyTerritory();
	
	protected FamilyTerritory() {
		addProp(new PropDef("TB+", this,
				1, 2, 16));
		addProp(new PropDef("TW+", this,
				1, 2, 16));
	}

	
	/**
	 * Adds only BoardTerritory items, creating the value and its array the first time one is
	 * needed, then always calls editProperty. With no stored value and no territory item in bos,
	 * null is passed and returned.
	 */
	public FamilyValue addBoardObject(
			GameEditor editor, Node node, 
			Collection<? extends BoardObject> bos) {
		ValueTerritory nodeValue = (ValueTerritory) node.getFamilyValue(this);
		BoardObjectArray<BoardTerritory> value = null;
		if(nodeValue != null) {
			value = nodeValue.getTerritory();
		}
		for(BoardObject bo : bos) {
			if(bo instanceof BoardTerritory) {
				if(value == null) {		
					if(nodeValue == null) {
						nodeValue = new ValueTerritory();
					}
					value = new BoardObjectArray<>();
					nodeValue.setTerritory(value);
				}
				value.add((BoardTerritory)bo);
			}
		}
		editor.editProperty(node, this, nodeValue);
		return nodeValue;
	}



	/**
	 * Removes bos from the array in place and returns a clone taken before the removal. With
	 * nothing stored, it returns nodeValue untouched and edits nothing. Emptying the array clears
	 * the family value on the node through the editor.
	 */
	public FamilyValue deleteBoardObject(
			GameEditor editor, Node node, 
			Collection<? extends BoardObject> bos) {
		ValueTerritory nodeValue = (ValueTerritory) node.getFamilyValue(this);
		ValueTerritory efv = null;
		if(nodeValue != null) {
			efv = nodeValue.clone();
		}

		BoardObjectArray<BoardTerritory> values = null;
		if(nodeValue != null) {
			values = nodeValue.getTerritory();
		}
		if(values == null) {
			return nodeValue;
		}

		values.removeAll(bos);
		if(values.size() == 0) {
			editor.editProperty(node, this, null);
			return efv;
		}
		if(nodeValue != null) {
			nodeValue.setTerritory(values);
		}
		return efv;
	}

	
	
	/**
	 * Only black is filled, with every mark of either colour; empty is never touched.
	 */
	public void getBoardObjects(
			Game game, Node node, 
			Collection<BoardObject> black,
			Collection<BoardObject> empty) {
		ValueTerritory values = (ValueTerritory) node.getFamilyValue(this);

		if(values == null) {
			return;
		}
		BoardObjectArray<BoardTerritory> array = 
				values.getTerritory();

		if(array == null) {
			return;
		}
		if(black != null) {
			black.addAll(array);
		}
	}
	
	
	public void parseNode2SGF(Game game, Node node,
			NodeDataContainer container) {
		ValueTerritory nodeValue = (ValueTerritory) node.getFamilyValue(this);
		if(nodeValue == null) {
			return;
		}
		BoardObjectArray<BoardTerritory> values = 
				nodeValue.getTerritory();
		
		PropertyValue whiteTerritories[]; 
		PropertyValue blackTerritories[]; 
		

		// Both lists come from the one array, and TW is added to the container before TB.
		whiteTerritories = generateEList(values, "TW");
		blackTerritories = generateEList(values, "TB");
		

		container.addProperty(getProperty("TW"), whiteTerritories);
		container.addProperty(getProperty("TB"), blackTerritories);

	}


	
	/**
	 * Marks start as COLOR_BLACK, which TW overrides to white. Points not on the game's board are
	 * skipped and ids other than TB and TW are ignored. The returned value always has an array,
	 * empty when no territory property was given.
	 */
	public FamilyValue parseSGF2Node(
			Game game, Node node, 
			HashMap<GenericProperty, ArrayList<PropertyValue>> props) {
		ValueTerritory nodeValue;
		nodeValue = new ValueTerritory();
		BoardObjectArray<BoardTerritory> values = 
				new BoardObjectArray<>();
		for(Map.Entry<GenericProperty, ArrayList<PropertyValue>> entry : props.entrySet()) {
			GenericProperty gp = entry.getKey();
			ArrayList<PropertyValue> list = entry.getValue();
			String id = gp.getSGFId();
			if(id.equals("TW") || id.equals("TB")) {
				int color = Constants.COLOR_BLACK;
				if(id.equals("TW")) {
					color = Constants.COLOR_WHITE;
				}
				ArrayList<BoardPosition> positions = 
						parseEList(list);
				for(int i =0; i < positions.size(); ++i) {
					BoardPosition pos = positions.get(i);
					if(!pos.isBoard(game)) {
						continue;
					}
					BoardTerritory bs = new BoardTerritory();
					bs.setPosition(pos);
					bs.setColor(color);
					values.add(bs);				
				}
			} 
		}
		nodeValue.setTerritory(values);
		return nodeValue;
	}

	

	public static FamilyTerritory getFamilyTerritory() {
		return territoryInstance;
	}


	@Override
	public Class<ValueTerritory> getDataClass() {
		return ValueTerritory.class;
	}

}
