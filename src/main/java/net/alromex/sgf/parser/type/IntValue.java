/*
 * Holds an int, either parsed from SGF text or given directly, and writes it back with
 * String.valueOf.
 */
package net.alromex.sgf.parser.type;

import net.alromex.sgf.parser.ElementaryValue;
import net.alromex.sgf.parser.GameIOConfig;

public class IntValue extends ElementaryValue {
	private int value;
	

	
	
	
	public IntValue(int value) {
		this.value = value;
	}
	

	public IntValue(String  value) {
		this.value = 0;

		try {
			// Empty text, and text that Integer.parseInt rejects after trimming, both leave 0;
			// e.g. " 12 " gives 12 and "1.5" gives 0.
			if (value.length() > 0) {
				this.value = Integer.parseInt(value.trim());
			}
		} catch (NumberFormatException ex) {	}
	}
	


	@Override
	public int getInt() {
		return value;
	}
	
	@Override
	public boolean isType(int type) {
		// Matches mask bit 1, shared with ColorValue.
		return (type & 1) != 0;
	}

	@Override
	public String getSGFString(GameIOConfig config) {
		return String.valueOf(value);
	}

	@Override
	public String getString() {
		return String.valueOf(value);
	}
}
