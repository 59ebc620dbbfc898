package net.alromex.sgf.property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.alromex.sgf.FamilyDef;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.Game;
import net.alromex.sgf.GenericProperty;
import net.alromex.sgf.Node;
import net.alromex.sgf.parser.PropertyValue;

/** Info of a game, e.g. players info */
public class FamilyInfo extends FamilyDef
{	public static final String SGF_CLIENT = "GWRICI";
	/**
	 * These ids must stay equal to the literal ids registered at the end of the constructor.
	 */
	public static final String SGF_ENGINE_COLOR = "GWRIEC";
	public static final String SGF_ENGINE_PARAMS = "GWREPA";
	public static final String SGF_GAME_VERSION = "GWRVER";
	public static final String SGF_GUID = "GWRIGI";
	public static final String SGF_LEVEL = "GWRIEL";

	/**
	 * This is built during class initialization, and its constructor fills the two key maps below
	 * through addPropDef.
	 */
	static FamilyInfo instance = new FamilyInfo();

	protected FamilyInfo()
	{	addProp(new PropDef("AN*","5A1",this,1,1,4));		// Annotator
		addProp(new PropDef("CP*","5A2",this,1,1,4));		// Copyright
		addProp(new PropDef("SO*",this,1,1,4));		// Source
		addProp(new PropDef("EV*","0I1",this,1,1,4));		// Event
		addPropDef(new PropDef("GN*","0I2",this,1,1,4," "));		// GameName
		addPropDef(new PropDef("DT*","0I3",this,1,1,4));			// DateTime
		addProp(new PropDef("GC*","6",this,1,1,8)); // Game Comment
		addProp(new PropDef("ON*",this,1,1,4));		// opening name
		addProp(new PropDef("PC*",this,1,1,4));		// place of game
		addProp(new PropDef("RU*",this,1,1,4));		// Ruleset
		addProp(new PropDef("RO*",this,1,1,4));		// Round
		addProp(new PropDef("US*",this,1,1,4));		// User
		addPropDef(new PropDef("KM*","4G1",this,1,1,4));		// Komi
		addPropDef(new PropDef("HA*","4G2",this,1,1,4));	// Number of handicap stones
		addProp(new PropDef("TM*","4G3",this,1,1,4));		// Time limit
		addProp(new PropDef("OT*","4G4",this,1,1,4));		// Overtime description
		addPropDef(new PropDef("RE*","4G5",this,1,1,4));		// Result
		addPropDef(new PropDef("PB*","1B1",this,1,1,4," "));	// PlayerBlack
		addPropDef(new PropDef("BR*","1B2",this,1,1,4));		// Black rank
		addProp(new PropDef("BT*","2B1",this,1,1,4));	// Black team
		addPropDef(new PropDef("PW*","1W1",this,1,1,4," "));	// PlayerWhite
		addPropDef(new PropDef("WR*","1W2",this,1,1,4));		// White rank
		addProp(new PropDef("WT*","2W1",this,1,1,4));	// White team
		addProp(new PropDef("LT*",this,1,1,4));		// overtime period length
		addProp(new PropDef("LC*",this,1,1,4));		// number of overtime periods
		addProp(new PropDef("RD*",this,1,1,4));		// game date

		addProp(new PropDef("GWRIEL",this,1,1,4));		// level of game
		addProp(new PropDef("GWRIGI",this,1,1,4));		// unique id
		addProp(new PropDef("GWRICI",this,1,1,4));		// id of game client
		addProp(new PropDef("GWRIEC",this,1,1,4));		// engine color
		addProp(new PropDef("GWRVER",this,1,1,1));		// game version
		addProp(new PropDef("GWREPA",this,1,1,4));		// engine parameters
	}

	/**
	 * Both maps must keep no initializer. instance is created first, and an initializer here would
	 * run afterwards and wipe the keys its constructor stored.
	 */
	static TreeMap<String,String> textKeys;		// keys of above info with text value types
	static TreeMap<String,String> longKeys;		// keys of above info with long value types
	// registers the property and records its key as a long or text value
	protected void addPropDef(GenericProperty p)
	{	addProp(p);
		if (longKeys == null)
			longKeys = new TreeMap<String,String>();
		if (textKeys == null)
			textKeys = new TreeMap<String,String>();

		// A key goes into exactly one of the two maps, chosen by bit 8 of the allowed types of the
		// first value.
		if ((p.getAllowedTypes(1,0) & 8) != 0)
			longKeys.put(p.getSGFId(),"");
		else
			textKeys.put(p.getSGFId(),"");
	}

	@Override
	public FamilyValue getNewValue()
	{	ValueTextBase base = new ValueInfo();
		// Every key registered through addPropDef starts as "", so these entries exist even when
		// the SGF lacks them. Keys added by plain addProp are absent until they are read.
		base.getLongValues().putAll(longKeys);
		base.getTextValues().putAll(textKeys);
		return base;
	}

	@Override
	public FamilyValue parseSGF2Node(Game game, Node node, HashMap<GenericProperty,ArrayList<PropertyValue>> map)
	{	FamilyValue value = super.parseSGF2Node(game,node,map);
		Map textValues = value.getTextValues();
		String longTime = (String)textValues.get("LT");
		String longCount = (String)textValues.get("LC");
		String overtime = (String)textValues.get("OT");
		// convert overtime period length and count into an OT description
		if ((longTime != null) && (longCount != null) && ((overtime == null) || (overtime.length() == 0)))
		{	String time = longTime.trim();
			String count = longCount.trim();
			textValues.remove("LT");
			textValues.remove("LC");
			if ((count.length() != 0) && Character.isDigit(count.charAt(0)))
				textValues.put("OT",count+"x"+time+" byo-yomi");
			else
				textValues.put("OT",time);
		}
		// use the game date as DT when DT is missing
		String gameDate = (String)textValues.get("RD");
		String date = (String)textValues.get("DT");
		// RD moves into DT only when DT is missing or empty; otherwise RD is kept as read.
		if ((gameDate != null) && ((date == null) || (date.length() == 0)))
		{	textValues.remove("RD");
			textValues.put("DT",gameDate);
		}
		return value;
	}

	public static FamilyInfo getFamilyInfo()
	{	return instance;
	}

	@Override
	public Class<ValueInfo> getDataClass()
	{	return ValueInfo.class;
	}

	@Override
	public int getGroup()
	{	return 16;
	}
}
