/*
 * Maps the SGF move property (B or W) and the move annotations (BM, TE, DO, IT) to and from one
 * ValueMove stored on a node, through a single shared instance. parseSGF2Node folds a map of
 * parsed properties into that ValueMove, and parseNode2SGF writes the move and its annotation code
 * back into a NodeDataContainer. As a BoardObjectSource it reports the node's BoardMove to callers
 * that collect board objects. When that move is deleted, it clears the whole value through the
 * GameEditor.
 */
package net.alromex.sgf.property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.alromex.sgf.BoardObject;
import net.alromex.sgf.BoardObjectSource;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.FamilyDef;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.GenericProperty;
import net.alromex.sgf.Node;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.parser.ElementaryValue;
import net.alromex.sgf.parser.NodeDataContainer;
import net.alromex.sgf.parser.PropertyValue;
import net.alromex.sgf.parser.type.BoardValue;
import net.alromex.sgf.parser.type.IntValue;

public class FamilyMove extends FamilyDef implements BoardObjectSource {
	/**
	 * Shared instance returned by getFamilyMove; the property definitions are registered when it
	 * is built.
	 */
	private static final FamilyMove INSTANCE = new FamilyMove();

	protected FamilyMove() {
		super();

		addProp(new PropDef("B", this, 0, 1, 48));
		addProp(new PropDef("W", this, 0, 1, 48));
		addProp(new PropDef("KO", this, 0, 1, 4));
		addProp(new PropDef("BM", this, 1, 1, 1));
		addProp(new PropDef("DO", this, 0, 0, 0));
		addProp(new PropDef("IT", this, 0, 0, 0));
		addProp(new PropDef("TE", this, 1, 1, 1));
	}

	public Class<ValueMove> getDataClass() {
		return ValueMove.class;
	}

	public int getGroup() {
		return 4;
	}

	public FamilyValue parseSGF2Node(Game game, Node node,
			HashMap<GenericProperty, ArrayList<PropertyValue>> hm) {
		ElementaryValue ev;
		String sgfId;
		// One ValueMove collects every entry of the map. If both BM and TE are present, each
		// annotation case overwrites the last, so the entry reached later in HashMap iteration
		// order wins.
		ValueMove vm = new ValueMove();

		for (Map.Entry<GenericProperty, ArrayList<PropertyValue>> entry : hm
				.entrySet()) {
			GenericProperty gp = entry.getKey();
			ArrayList<PropertyValue> val = entry.getValue();
			PropertyValue pv;
			ev = null;

			sgfId = gp.getSGFId();
			// Only the first value of each property is read, so the list must not be empty; any
			// further values are ignored.
			pv = val.get(0);
			switch (sgfId) {
			case "B":
			case "W":
				BoardMove bm = new BoardMove();
				// Colour code 1 is black and 2 is white; parseNode2SGF maps these back the same
				// way and treats 0 as no move.
				if (sgfId.equals("B"))
					bm.setColor(1);
				else
					bm.setColor(2);
				ev = pv.getValue1();
				// A missing value, or one that is not a point on this game's board (for example an
				// empty B[]), is stored as the pass position.
				if (ev != null && ev.isBoard(game)) {
					BoardPosition bp = BoardPosition.getPosition(
							ev.getLocationX(), ev.getLocationY());
					bm.setPosition(bp);
				} else {
					bm.setPosition(BoardPosition.getPassPosition());
				}
				vm.setMove(bm);
				break;
			case "BM":
			case "TE":
				boolean veryGood = false;
				ev = pv.getValue1();
				// A value above 1 selects the stronger form, so BM[2] gives code 2 and BM[1] or an
				// absent value gives code 1; TE maps to 4 and 3 in the same way.
				if (ev != null && ev.getInt() > 1) {
					veryGood = true;
				}
				if (sgfId.equals("BM")) {
					if (veryGood) {
						vm.setAnnotation(2);
					} else {
						vm.setAnnotation(1);
					}
				}
				if (sgfId.equals("TE")) {
					if (veryGood) {
						vm.setAnnotation(4);
					} else {
						vm.setAnnotation(3);
					}
				}
				break;
			case "DO":
			case "IT":
				if (sgfId.equals("DO")) {
					// DO and IT carry no value and become annotation codes 5 and 6.
					vm.setAnnotation(5);
				}
				if (sgfId.equals("IT")) {
					vm.setAnnotation(6);
				}
				break;
			default:
			}
		}

		return vm;
	}

	public FamilyValue addBoardObject(GameEditor gr, Node node,
			Collection<? extends BoardObject> bo) {
		// nothing to do here.
		return null;
	}

	public FamilyValue deleteBoardObject(GameEditor m, Node node,
			Collection<? extends BoardObject> c) {
		// Returns null when the node holds no move value, or when the deleted objects do not
		// include its move; otherwise it returns the old value after removing it.
		FamilyValue fv = node.getFamilyValue(this);
		if (fv == null) {
			return null;
		}
		BoardMove oldM = ((ValueMove) fv).getMove();

		if (oldM == null || !c.contains(oldM)) {
			return null;
		}

		// Passing null removes the whole ValueMove, so the node's annotation is dropped together
		// with the move.
		m.editProperty(node, this, null);

		return fv;
	}

	public void getBoardObjects(Game game, Node node,
			Collection<BoardObject> c, Collection<BoardObject> s) {
		FamilyValue fv = node.getFamilyValue(this);
		BoardMove bo;
		if (fv == null) {
			return;
		}
		bo = ((ValueMove) fv).getMove();
		if (bo == null)
			return;
		if (c != null) {
			c.add(bo);
		}
	}

	public Object getTreeMessage(FamilyValue fv) {
		return ((ValueMove) fv).getMove();
	}

	public void parseNode2SGF(Game game, Node node, NodeDataContainer ndc) {
		PropertyValue pv;
		// The node must hold a ValueMove, because vm is used without a null check.
		ValueMove vm = (ValueMove) node.getFamilyValue(this);
		BoardMove bm = vm.getMove();
		if (bm != null) {
			int color = bm.getColor();

			// Colour 0 writes no B or W, and every nonzero colour other than 1 is written as W.
			if (color != 0) {
				ElementaryValue ev = new BoardValue(bm.getPosition());
				pv = PropertyValue.getPropertyValue(ev);
				if (color == 1) {
					ndc.addProperty(getProperty("B"), pv);
				} else {
					ndc.addProperty(getProperty("W"), pv);
				}
			}
		}

		// Inverse of the annotation mapping in parseSGF2Node; codes outside 1 to 6 write nothing.
		switch (vm.getAnnotation()) {
		case 1:
			ndc.addProperty(getProperty("BM"), new IntValue(1));
			break;
		case 2:
			ndc.addProperty(getProperty("BM"), new IntValue(2));
			break;
		case 3:
			ndc.addProperty(getProperty("TE"), new IntValue(1));
			break;
		case 4:
			ndc.addProperty(getProperty("TE"), new IntValue(2));
			break;
		case 5:
			// The cast selects which addProperty overload receives the null, since a bare null
			// would fit more than one of them.
			ndc.addProperty(getProperty("DO"), (ElementaryValue) null);
			break;
		case 6:
			ndc.addProperty(getProperty("IT"), (ElementaryValue) null);
			break;
		default:
			break;
		}

	}

	public static FamilyMove getFamilyMove() {
		return INSTANCE;
	}
}
