/*
 * Holds a double, either parsed from SGF text or given directly, and writes it back with
 * String.valueOf for both output forms.
 */
package net.alromex.sgf.parser.type;

import net.alromex.sgf.parser.ElementaryValue;
import net.alromex.sgf.parser.GameIOConfig;

public class FloatValue extends ElementaryValue {
	private double floatValue;
	
	
	public FloatValue(double value) {
		floatValue = value;
	}

	
	
	public FloatValue(String value) {
		floatValue = 0.0;

		// Text that Double.parseDouble rejects leaves the value at 0.0 instead of failing; e.g.
		// "abc" gives 0.0 and is written as "0.0".
		try {
			floatValue = Double.parseDouble(value);
		} catch (NumberFormatException ex) {	}
	}
	
	
	
	@Override
	public double getFloat() {
		return floatValue;
	}

	
	
	@Override
	public boolean isType(int type) {
		// Matches mask bit 2.
		return (type & 2) != 0;
	}



	@Override
	public String getSGFString(GameIOConfig config) {
		return String.valueOf(floatValue);
	}



	@Override
	public String getString() {
		return String.valueOf(floatValue);
	}
}
