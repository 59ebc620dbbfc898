/*
 * Decodes one move from short JSON keys: a color letter, the move number and an SGF position.
 */
package net.alromex.protocols.json.play;

import net.alromex.sgf.BoardPosition;

public class PlayMoveMsg {
	
	// field names are the JSON keys
	private String c;
	private int n;
	private String p;
	
	
	
	// 1 = black, 2 = white, 0 = none
	public int getColor() {
		if (c!=null) {
			if (c.equalsIgnoreCase("b")) return 1;
			if (c.equalsIgnoreCase("w")) return 2;
		}
		return 0;
	}

	public int getNumber() {
		return n;
	}

	public BoardPosition getPosition() {
		// A missing position yields null and the literal "pass" yields the pass position. Anything
		// else is parsed as SGF coordinates.
		if (p==null) return null;
		if (p.equals("pass")) return BoardPosition.getPassPosition();
		return BoardPosition.getSGFPositionNew(p);
	}
	
}
