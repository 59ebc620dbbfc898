/*
 * Keeps a node's setup stones and its player-to-move in one ValueSetup, linking the SGF properties
 * AB, AW, AE and PL to the board. addBoardObject and deleteBoardObject change the node's array of
 * BoardSetup objects through a GameEditor, getBoardObjects hands that array to the board, and the
 * two parse methods convert between the value and SGF property values. The colour of each stone is
 * kept on its BoardSetup: black for AB, white for AW, or 0 for an AE point. A single shared
 * instance is built when the class loads and is reached through getFamilySetup.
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
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.parser.NodeDataContainer;
import net.alromex.sgf.parser.PropertyValue;
import net.alromex.sgf.parser.type.ColorValue;

public class FamilySetup extends FamilyDef implements BoardObjectSource {
	/**
	 * Shared instance returned by getFamilySetup.
	 */
	static FamilySetup setupInstance = new FamilySetup();
	
	

	protected FamilySetup() {
		addProp(new PropDef("AB+", this,
				1, 2,
				16));
		addProp(new PropDef("AE+", this,
				1, 2,
				16));
		addProp(new PropDef("AW+", this,
				1, 2,
				16));
		addProp(new PropDef("PL", this,
				1, 1,
				64));
	}
	

	/**
	 * Appends only the BoardSetup items of bos, creating the ValueSetup and its array the first
	 * time one is needed. It then always passes the value to editor.editProperty, so with no
	 * stored value and no BoardSetup in bos, null is passed and returned.
	 */
	public FamilyValue addBoardObject(
			GameEditor editor, Node node, 
			Collection<? extends BoardObject> bos) {
		ValueSetup nodeValue = (ValueSetup) node.getFamilyValue(this);
		BoardObjectArray<BoardSetup> value = null;
		if(nodeValue != null) {
			value = nodeValue.getMove();
		}
		for(BoardObject bo : bos) {
			if(bo instanceof BoardSetup) {
				if(value == null) {		
					if(nodeValue == null) {
						nodeValue = new ValueSetup();
					}
					value = new BoardObjectArray<>();
					nodeValue.setMove(value);
				}
				value.add((BoardSetup)bo);
			}
		}
		editor.editProperty(node, this, nodeValue);
		return nodeValue;
	}




	/**
	 * Removes bos from the node's setup array in place and returns a clone taken before the
	 * removal. With no stored value or no array, it returns nodeValue as is and edits nothing. If
	 * the array ends up empty, the whole family value is cleared on the node through the editor.
	 */
	public FamilyValue deleteBoardObject(
			GameEditor editor, Node node, 
			Collection<? extends BoardObject> bos) {
		ValueSetup nodeValue = (ValueSetup) node.getFamilyValue(this);
		ValueSetup efv = null;
		if(nodeValue != null) {
			efv = (ValueSetup) nodeValue.clone();
		}

		BoardObjectArray<BoardSetup> values = null;
		if(nodeValue != null) {
			values = nodeValue.getMove();
		}
		if(values == null) {
			return nodeValue;
		}

		values.removeAll(bos);
		if(values.isEmpty()) {
			editor.editProperty(node, this, null);
			return efv;
		}
		if(nodeValue != null) {
			nodeValue.setMove(values);
		}
		return efv;
	}

	/**
	 * Every setup object goes into black whatever its colour, while empty receives only those with
	 * colour 0; passing null for either collection skips it.
	 */
	public void getBoardObjects(
			Game game, Node node, 
			Collection<BoardObject> black,
			Collection<BoardObject> empty) {
		ValueSetup values = (ValueSetup) node.getFamilyValue(this);

		if(values == null) {
			return;
		}
		BoardObjectArray<BoardSetup> array = values.getMove();

		if(array == null) {
			return;
		}
		if(black != null) {
			black.addAll(array);
		}
		if(empty != null) {
			for(BoardSetup obj : array) {
				if(obj.getColor() == 0) {
					empty.add(obj);
				}
			}
		}
	}
	
	

	/**
	 * Turns the player-to-move into a label: 1 gives black, 2 gives white, and any other value
	 * gives null.
	 */
	public Object getTreeMessage(FamilyValue value) {
		ValueSetup efv = (ValueSetup) value;
		int color = efv.getNextToPlay();
		switch(color) {
		case 1:
			return "Black to play";
		case 2:
			return "White to play";
		}
		return null;
	}
	
	
	public void parseNode2SGF(Game game, Node node,
			NodeDataContainer container) {
		ValueSetup nodeValue = (ValueSetup) node.getFamilyValue(this);
		if(nodeValue == null) {
			return;
		}
		BoardObjectArray<BoardSetup> values = 
				nodeValue.getMove();
		
		// All three lists are built from the one mixed array, with the SGF id passed to
		// generateList.
		PropertyValue blacks[]; 
		PropertyValue whites[]; 
		PropertyValue empties[]; 
		
		blacks = generateList(values, "AB");
		whites = generateList(values, "AW");
		empties = generateList(values, "AE");
		
		container.addProperty(getProperty("AB"), blacks);
		container.addProperty(getProperty("AW"), whites);
		container.addProperty(getProperty("AE"), empties);

		// PL is written only when a player to move is set, 0 meaning none.
		if(nodeValue.getNextToPlay() != 0) {
			ColorValue v = new ColorValue(nodeValue.getNextToPlay());
			container.addProperty(getProperty("PL"), PropertyValue.getPropertyValue(v));
		}

	}

	
	
	/**
	 * Builds a fresh ValueSetup from the parsed properties: AB yields black stones, AW white ones
	 * and AE colour 0, and points that are not on the game's board are dropped. For PL only the
	 * first value is read, and any other id is ignored. The result always carries an array, which
	 * is empty if no setup property was present.
	 */
	public FamilyValue parseSGF2Node(
			Game game,
			Node node,
			HashMap<GenericProperty, ArrayList<PropertyValue>> props) {
		ValueSetup nodeValue;
		nodeValue = new ValueSetup();
		BoardObjectArray<BoardSetup> values 
			= new BoardObjectArray<>();
		for(Map.Entry<GenericProperty, ArrayList<PropertyValue>> entry : props.entrySet()) {
			GenericProperty gp = entry.getKey();
			ArrayList<PropertyValue> list = entry.getValue();
			String id = gp.getSGFId();
			if(id.equals("AB") 
					|| id.equals("AE") 
					|| id.equals("AW")) {
				int color = 0;
				if(id.equals("AB")) {
					color = Constants.COLOR_BLACK;
				} else if(id.equals("AW")) {
					color = Constants.COLOR_WHITE;
				}
				ArrayList<BoardPosition> positions = 
						parseEList(list);
				for(int i =0; i < positions.size(); ++i) {
					BoardPosition pos = positions.get(i);
					if(!pos.isBoard(game)) {
						continue;
					}
					BoardSetup bs = new BoardSetup();
					bs.setColor(color);
					bs.setPosition(pos);
					values.add(bs);				
				}
			} else if(id.equals("PL")) {
				nodeValue.setNextColor(list.get(0).getValue1().getColor());				
			}
		}
		nodeValue.setMove(values);
		return nodeValue;
	}


	
	public static FamilySetup getFamilySetup() {
		return setupInstance;
	}
	
	
	public int getGroup() {
		return 2;
	}


	@Override
	public Class<ValueSetup> getDataClass() {
		return ValueSetup.class;
	}


}
