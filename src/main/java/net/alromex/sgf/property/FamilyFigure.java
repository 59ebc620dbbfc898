/*
 * Defines the figure property family as a singleton that maps a node's ValueFigure to and from
 * SGF. Writing emits VW (empty for the whole board), FG with inverted print flags and the title,
 * PM, MN, and one GOWRITEFG entry per extra option. Reading walks the node's properties. VW, FG,
 * PM, MN and WX DefPic= or Picture= entries mark a figure start, and Picture= also yields a
 * rectangular view and an optional move number. A node with none of these gives null, so no
 * ValueFigure is attached.
 */
package net.alromex.sgf.property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alromex.sgf.BoardObject;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.FamilyDef;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.Game;
import net.alromex.sgf.GenericProperty;
import net.alromex.sgf.Node;
import net.alromex.sgf.board.BoardView;
import net.alromex.sgf.parser.NodeDataContainer;
import net.alromex.sgf.parser.PropertyValue;
import net.alromex.sgf.parser.type.IntValue;
import net.alromex.sgf.parser.type.StringValue;

public class FamilyFigure extends FamilyDef {

	
	
	
	
	/**
	 * Created when the class loads; getFamilyFigure returns this shared instance.
	 */
	static FamilyFigure instance = new FamilyFigure();
	

	protected FamilyFigure() {
		
		
		addProp(new PropDef("FG", this, 0, 2, 1, 4));
		addProp(new PropDef("PM", this, 1, 1, 1));
		addProp(new PropDef("VW+", this, 0, 2, 16));
		addProp(new PropDef("MN", this, 1, 1, 1));
		addProp(new PropDef("GOWRITEFG+", this, 1, 2, 8, 8));
		addProp(new PropDef("WX+", this, 0, 1, 4));
	}

	
	 
	 
	
	@Override
	public int getGroup() {
		return 32;
	}



	
	@Override
	public void getAllBoardObjects(Game game, Node node, Collection<BoardObject> boards) {
		
		
		
		// The figure's view points are added after whatever the superclass collected, so callers
		// handle them like the node's other board objects.
		super.getAllBoardObjects(game, node, boards);
		ValueFigure nc = (ValueFigure) node.getFamilyValue(this);
		if (nc != null && nc.getView() != null) boards.addAll(nc.getView());
	}




	@Override
	public void parseNode2SGF(Game game, Node node, NodeDataContainer ndc) {
		ValueFigure nc = (ValueFigure) node.getFamilyValue(this);
		if (nc == null) return;
		
		List view = nc.getView();
		PropertyValue pv;
		
		 
		 
		// A view that lists as many points as the board area also counts as the whole board; e.g.
		// if getBoardAreaSize gives 361, a 361-point view is written as an empty VW.
		boolean wholeBoard = nc.getShowWholeBoard();
		if (wholeBoard) {
		} else if (view != null && game != null) {
			
			int size = game.getBoardAreaSize();
			if (view.size() == size) wholeBoard = true;
		}
		
		if (wholeBoard) {
			// An empty VW value stands for the whole board.
			pv = PropertyValue.getPropertyValue();  
			ndc.addProperty(getProperty("VW"), pv);
		} else {
			ndc.addProperty(getProperty("VW"), generateEList(view, null));
		}
		
		
		 
		if (nc.isStartFigure()) {
			// Each bit is set when its option is off, so all options on give 0; e.g. coordinates
			// and title off give 1|2 = 3.
			int flags = 0;
			if (!nc.isPrintCoordinates()) flags |= 1;
			if (!nc.isPrintTitle()) flags |= 2;
			if (!nc.isPrintExceptions()) flags |= 4;
			if (!nc.isRemoveCaptured()) flags |= 0x100;
			if (!nc.isPrintHCPoints()) flags |= 0x200;
			pv = PropertyValue.getPropertyValue(new IntValue(flags), new StringValue(nc.getDiagramTitle()));
			ndc.addProperty(getProperty("FG"), pv);
		}
		 
		// PM is always written, even when it holds its default.
		pv = PropertyValue.getPropertyValue(new IntValue(nc.getPrintNumbersSGF()));
		ndc.addProperty(getProperty("PM"), pv);
		 
		Integer newNo = nc.getNewNumber();
		if (newNo != null) {
			pv = PropertyValue.getPropertyValue(new IntValue(newNo.intValue()));
			ndc.addProperty(getProperty("MN"), pv);
		}
		
		 
		// Including moves up to the previous diagram takes precedence over a past-move count, so
		// at most one of the two is written.
		if (nc.isIncludePastToDiagram()) {
			ndc.addProperty(getProperty("GOWRITEFG"), new StringValue("includePastDiagram"));
		} else if (nc.getIncludePastMoves() != null) {
			ndc.addProperty(getProperty("GOWRITEFG"), new StringValue("includePastCount"), new IntValue(nc.getIncludePastMoves().intValue()));
		}
		
		 
		if (nc.isAddMoveRange()) {
			ndc.addProperty(getProperty("GOWRITEFG"), new StringValue("mergeTitleRange"));
		}
		
		 
		String exportName = nc.getExportName();
		// An empty export name is treated like none and writes nothing.
		if (exportName != null && exportName.length() > 0) {
			ndc.addProperty(getProperty("GOWRITEFG"), new StringValue("exportFile"), new StringValue(exportName));
		}
		
	}



	@Override
	public FamilyValue parseSGF2Node(Game game, Node node, HashMap<GenericProperty, ArrayList<PropertyValue>> pm) {
		ValueFigure nc = new ValueFigure();
		
		boolean startFound = false;
		
		for (Map.Entry<GenericProperty, ArrayList<PropertyValue>> entry : pm.entrySet()) {
			GenericProperty prop = entry.getKey();
			ArrayList<PropertyValue> list = entry.getValue();
			
			String propName = prop.getSGFId();
			// Only the first value of each property is used, except GOWRITEFG and WX, which loop
			// over all their values.
			PropertyValue pv = list.get(0);
			
			switch (propName) {
			case "VW":
				startFound = true;
				nc.setStartFigure(true);
				// An empty VW means the whole board, and so does a point list covering the whole
				// area; any other list becomes the viewed points.
				if (pv.isValueEmpty()) {
					nc.setShowWholeBoard(true);
					break;
				}
				ArrayList<BoardPosition> view = parseEList(list);
				// Unlike WX, this branch needs a non-null game.
				int cnt = game.getBoardAreaSize();
				if (view.size() == cnt) nc.setShowWholeBoard(true);
				else {
					nc.setShowWholeBoard(false);
					nc.setViewedPoints(view);
				}
				break;
			case "FG":
				nc.setStartFigure(true);
				
				if (pv.getValueCount() > 1) nc.setDiagramTitle(pv.getValue2().getString());
				
				if (pv.getValueCount() > 0) {
					// Flag bits are read inverted, a set bit meaning the option is off, which
					// mirrors parseNode2SGF.
					int flags = pv.getValue1().getInt();
					nc.setPrintCoordinates((flags & 1) == 0);
					nc.setPrintTitle((flags & 2) == 0);
					nc.setPrintExceptions((flags & 4) == 0);
					nc.setRemoveCaptured((flags & 0x100) == 0);
					nc.setPrintHCPoints((flags & 0x200) == 0);
				}
				startFound = true;
				break;
			case "PM":
				// PM without a value defaults to 1.
				int pno = 1;
				if (pv.getValueCount() > 0) {
					pno = pv.getValue1().getInt();
				} else
					pno = 1; 
				nc.setPrintNumbersSGF(pno);
				startFound = true;
				break;
			case "MN":
				nc.setNewNumber(pv.getValue1().getInt());
				startFound = true;
				break;
			case "GOWRITEFG":
				// GOWRITEFG marks a figure but does not set startFound, so a node with only this
				// property still gives null.
				nc.setStartFigure(true);
				for (PropertyValue pv2 : list) {
					String cmd = pv2.getValue1().getString();
					switch (cmd) {
					// This clears any past-move count, so whichever of the two commands comes
					// later wins.
					case "includePastDiagram":
						nc.setIncludePastToDiagram(true);
						nc.setIncludePastMoves(null);
						break;
					case "includePastCount":
						if (pv2.getValue2() != null) {
							try {
								// Counts that fail to parse or are not positive are ignored and
								// leave earlier settings in place.
								int n = Integer.parseInt(pv2.getValue2().getString());
								if (n > 0) {
									nc.setIncludePastMoves(n);
									nc.setIncludePastToDiagram(false);
								}
							} catch (NumberFormatException ex) {}
						}
						break;
					case "mergeTitleRange":
						nc.setAddMoveRange(true);
						break;
					case "exportFile":
						if (pv2.getValue2() != null) {
							nc.setExportName(pv2.getValue2().getString());
						}
						break;
					}
				}
				break;
			case "WX":
				for (PropertyValue pv2 : list) {
					String text = pv2.getValue1().getString();
					// DefPic= only marks a figure start and carries no area.
					if (text.length() >= 7 && text.substring(0, 7).equals("DefPic=")) {
						nc.setStartFigure(true);
						startFound = true;
						continue;
					}
					if (text.length() >= 8 && text.substring(0, 8).equals("Picture=")) {
						nc.setStartFigure(true);
						startFound = true;
					} else continue;
					
					// After Picture= come four letters for minX, minY, maxX and maxY counted from
					// 'a', then an optional three-digit move number. E.g. Picture=aajj010 on 19x19
					// gives a view of columns and rows 0..9, which is 100 points, and move number
					// 10.
					text = text.substring(8);
					if (text.length() >= 4) {
						int minX, minY, maxX, maxY;
						
						minX = text.charAt(0) - 'a';
						minY = text.charAt(1) - 'a';
						maxX = text.charAt(2) - 'a';
						maxY = text.charAt(3) - 'a';
						
						// A rectangle exactly matching the board selects the whole board instead
						// of listing every point.
						if (minX == 0 && minY == 0 && maxX == game.getXSize() - 1 && maxY == game.getYSize() - 1) {
							nc.setShowWholeBoard(true);
						} else {
							nc.setShowWholeBoard(false);
							BoardObjectArray<BoardView> bv = new BoardObjectArray<BoardView>();
							// The rectangle is clamped to the board; if a minimum then exceeds its
							// maximum, the loops add nothing and the view is empty.
							minX = Math.max(minX, 0);
							minY = Math.max(minY, 0);
							maxX = Math.min(maxX, game.getXSize() - 1);
							maxY = Math.min(maxY, game.getYSize() - 1);
							while (minX < maxX+1) {
								for (int i=minY; i < maxY+1; i++) {
									BoardView bx = new BoardView();
									bx.setPosition(BoardPosition.getPosition(minX, i));
									bv.add(bx);
								}
								minX++;
							}
							nc.setView(bv);
						}
						
						text = text.substring(4);
						if (text.length() >= 3) {
							try {
								int no = Integer.parseInt(text.substring(0,3));
								// Only numbers from 1 to 999 are accepted; anything else leaves
								// the move number unchanged.
								if (no>0 && no < 1000) nc.setNewNumber(no);
							} catch (NumberFormatException ex) {}
						}
					}
				}
			}
		}
		
		// startFound, not the startFigure flag, decides whether the node gets a figure value.
		return (startFound) ? nc : null;
	}



	public static FamilyFigure getFamilyFigure() {
		return instance;
	}



	@Override
	public Class<ValueFigure> getDataClass() {
		return ValueFigure.class;
	}

	
}
