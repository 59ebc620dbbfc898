/*
 * Defines the comment property family as a singleton that maps a node's ValueComment to and from
 * SGF. The constructor registers C, N, V, TC and several private properties. Reading lets the
 * superclass build the value, merges TC into C, then reads V and the REF_EQUAL_PRIVAT flags into
 * typed fields. Writing lets the superclass emit its part, then adds V and the flags only when
 * they are set.
 */
package net.alromex.sgf.property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.alromex.sgf.FamilyDef;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.Game;
import net.alromex.sgf.GenericProperty;
import net.alromex.sgf.Node;
import net.alromex.sgf.parser.NodeDataContainer;
import net.alromex.sgf.parser.PropertyValue;
import net.alromex.sgf.parser.type.FloatValue;
import net.alromex.sgf.parser.type.IntValue;

public class FamilyComment extends FamilyDef {

	public static final String NODE_EXCEPTION_TEXT = "GWRIMEX";
	public static final String NODE_ID = "GWRINID";
	public static final String NODE_LOCALIZATION_ID = "GWRILID";
	public static final String NODE_TSUMEGO_DEF = "GWRITSU";
	public static final String REF_EQUAL_PRIVAT = "GWRIREF";
	
	/**
	 * Created when the class loads; getFamilyComment returns this shared instance.
	 */
	static FamilyComment instance = new FamilyComment();

	protected FamilyComment() {
		addProp(new PropDef("C *+", this, 1, 1, 8, " "));
		addProp(new PropDef("N *", this, 1, 1, 4, " "));
		addProp(new PropDef("V", this, 1, 1, 2, "0"));
		addProp(new PropDef(REF_EQUAL_PRIVAT, this, 1, 1, 1, "0"));
		addProp(new PropDef(NODE_ID, this, 1, 1, 4, "")); 
		addProp(new PropDef(NODE_LOCALIZATION_ID, this, 1, 1, 4, "")); 
		addProp(new PropDef(NODE_EXCEPTION_TEXT, this, 1, 1, 4, "")); 
		addProp(new PropDef(NODE_TSUMEGO_DEF, this, 1, 1, 4, "")); 
		addProp(new PropDef("TC+", this, 1, 1, 8, " "));
	}



	@Override
	public Object getTreeMessage(FamilyValue value) {
		ValueComment v = (ValueComment) value;
		if (v.getNodeName() != null) {
			return v.getNodeName();
		}
		return null;
	}


	@Override
	public void parseNode2SGF(Game game, Node node, NodeDataContainer ndc) {
		ValueComment v = (ValueComment) node.getFamilyValue(this);

		super.parseNode2SGF(game, node, ndc);

		// V is written only when a value was set, and the flags only when they are non-zero, so a
		// default comment adds neither property.
		Double val = v.getValue();
		if (val != null) {
			PropertyValue pv = PropertyValue.getPropertyValue(new FloatValue(val.doubleValue()));
			ndc.addProperty(getProperty("V"), pv);
		}

		int flags = v.getPositionFlags();
		if (flags != 0) {
			PropertyValue pv = PropertyValue.getPropertyValue(new IntValue(flags));
			ndc.addProperty(getProperty(REF_EQUAL_PRIVAT), pv);
		}
	}


	@Override
	public FamilyValue parseSGF2Node(Game game, Node node, HashMap<GenericProperty, ArrayList<PropertyValue>> pm) {
		ValueComment v = (ValueComment) super.parseSGF2Node(game, node, pm);
	 
		String comment = v.getLongValues().get("C");
		String TCcomment = v.getLongValues().get("TC");
		// TC is always removed from the long values, so it is never kept as its own entry.
		v.getLongValues().remove("TC");
		// Merge a TC comment into the regular comment
		if (TCcomment != null && TCcomment.length() > 0) {
			if (comment != null && comment.length() != 0) comment = comment.trim() + "\n" + TCcomment.trim();
			else comment = TCcomment;
			v.getLongValues().put("C", comment);
		}
		
		
		// V and REF_EQUAL_PRIVAT are read into typed fields here; other properties were already
		// handled by the superclass.
		for (Map.Entry<GenericProperty, ArrayList<PropertyValue>> entry : pm.entrySet()) {
			GenericProperty prop = entry.getKey();
			String propName = prop.getSGFId();
			ArrayList<PropertyValue> list = entry.getValue();
			switch (propName) {
			case "V":
				// Only the first value in the property's list is read.
				v.setValue(list.get(0).getValue1().getFloat());
				break;
			case REF_EQUAL_PRIVAT:
				v.setPositionFlags(list.get(0).getValue1().getInt());
				break;
			}
		}
		return v;
	}




	@Override
	public FamilyValue getNewValue() {
		return new ValueComment();
	}




	public static FamilyComment getFamilyComment() {
		return instance;
	}


	@Override
	public Class<ValueComment> getDataClass() {
		return ValueComment.class;
	}



}
