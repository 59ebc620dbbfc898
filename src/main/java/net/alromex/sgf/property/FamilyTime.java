/*
 * Carries a node's clock state in a ValueTime: time left per player as floating values (BL, WL)
 * and integer counts (OB, OW). parseSGF2Node fills a fresh ValueTime from the parsed properties,
 * and parseNode2SGF writes back only the fields that are set.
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

public class FamilyTime extends FamilyDef {
	static FamilyTime timeInstance = new FamilyTime();
	
	protected FamilyTime() {
		addProp(new PropDef("BL", "bt1", this, 
				1, 1, 2));
		addProp(new PropDef("WL", "wt1", this, 
				1, 1, 2));
		addProp(new PropDef("OB", "bt2", this, 
				1, 1, 1));
		addProp(new PropDef("OW", "bt2", this, 
				1, 1, 1));
	}

	public void parseNode2SGF(
			Game game, Node node, NodeDataContainer container) {
		ValueTime efv = (ValueTime) 
				node.getFamilyValue(this);
		Double d;
		
		// Each field may be null, and a null field means its property is left out of the output.
		d = efv.getBlackLeft();
		if(d != null) {
			container.addProperty(getProperty("BL"), 
					PropertyValue.getPropertyValue(new FloatValue(d)));
		}
		
		d = efv.getWhiteLeft();
		if(d != null) {
			container.addProperty(getProperty("WL"), 
					PropertyValue.getPropertyValue(new FloatValue(d)));
		}
		
		Integer i = efv.getBlackPeriod();
		if(i != null) {
			container.addProperty(getProperty("OB"), 
					PropertyValue.getPropertyValue(new IntValue(i)));
		}
		
		i = efv.getWhitePeriod();
		if(i != null) {
			container.addProperty(getProperty("OW"), 
					PropertyValue.getPropertyValue(new IntValue(i)));
		}
	}
	
	
	/**
	 * Only the first value of each property is used: BL and WL are read as floats, OB and OW as
	 * ints, and other ids are ignored.
	 */
	public FamilyValue parseSGF2Node(
			Game game, Node node, 
			HashMap<GenericProperty, ArrayList<PropertyValue>> props) {
		ValueTime efv 
			= new ValueTime();

		for(Map.Entry<GenericProperty, ArrayList<PropertyValue>> e : props.entrySet()) {
			GenericProperty prop = e.getKey();
			ArrayList<PropertyValue> values = e.getValue();
			String id = prop.getSGFId();
			// The first value is taken before the id is checked, so every entry in props must hold
			// at least one value.
			PropertyValue pv = values.get(0);
			
			if(id.equals("BL") || id.equals("WL")) {
				double d = pv.getValue1().getFloat();
				if(id.equals("BL")) {
					efv.setBlackLeft(d);
				} else {
					efv.setWhiteLeft(d);
				}
			} else if(id.equals("OB") || id.equals("OW")) {
				int i = pv.getValue1().getInt();
				if(id.equals("OB")) {
					efv.setBlackPeriod(i);
				} else {
					efv.setWhitePeriod(i);					
				}
			}
		}
		return efv;
	}


	public static FamilyTime getFamilyTime() {
		return timeInstance;
	}

	@Override
	public Class<ValueTime> getDataClass() {
		return ValueTime.class;
	}
}
