/*
 * Holds a color as an int and maps it to and from a single SGF character through SGFUtil; both
 * output methods give the same one-character string.
 */
package net.alromex.sgf.parser.type;

import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.parser.ElementaryValue;
import net.alromex.sgf.parser.GameIOConfig;

public class ColorValue extends ElementaryValue {
	private int color;

	
	
	
	public ColorValue(int color) {
		this.color = color;
	}
	

	public ColorValue(String text) {
		color = 0;
		// Only the first character is read; an empty string makes charAt throw
		// StringIndexOutOfBoundsException.
		color = SGFUtil.getSGF2Color(text.charAt(0));
	}
	

	
	@Override
	public int getColor() {
		return color;
	}
	
	
	
	@Override
	public boolean isType(int type) {
		// Matches mask bit 1, the same bit IntValue answers to.
		return (type & 1) != 0;
	}



	@Override
	public String getSGFString(GameIOConfig config) {
		return Character.toString(SGFUtil.getColor2SGF(color)); 
	}



	@Override
	public String getString() {
		return Character.toString(SGFUtil.getColor2SGF(color)); 
	}
}
