/*
 * Message for one level within a collection. The getters rename the short JSON fields: i becomes
 * icon, s becomes score and lvl becomes level.
 */
package net.alromex.protocols.json.play;

public class LevelInfoMsg {
	// field names are the JSON keys
	private String coll;
	private int lvl;
	private String i;
	private String s;

	public String getColl() {
		return coll;
	}

	public String getIcon() {
		return i;
	}

	public int getLevel() {
		return lvl;
	}

	public String getScore() {
		return s;
	}

	@Override
	public String toString() {
		return "LevelInfo[coll=" + coll + ",level=" + lvl + ",icon=" + i + ",score=" + s + "]";
	}
	
}
