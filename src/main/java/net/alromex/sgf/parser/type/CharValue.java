/*
 * Holds a text value in two copies: rawText as read, and text, which doInputConversion replaces
 * with the unquoted, config-decoded text with its lines joined. Output escapes the possibly
 * encoded text. testInputConversion previews the decoding of rawText without changing either
 * field.
 */
package net.alromex.sgf.parser.type;

import net.alromex.sgf.Game;
import net.alromex.sgf.parser.ElementaryValue;
import net.alromex.sgf.parser.GameIOConfig;

public class CharValue extends ElementaryValue {
	private String text;
	private String rawText;
	
	public CharValue(String text) {
		this.text = text;
		this.rawText = text;
	}

	// Replaces line breaks and runs of whitespace with a single space
	private String joinLines(String text) {
        // Text without a newline is returned unchanged, so its tabs and repeated spaces survive.
        if (text.indexOf('\n') < 0) return text;
        StringBuilder s = new StringBuilder(text.length() + 2);
		boolean lastLTSpace = false;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch != '\n' && !Character.isWhitespace(ch)) {
				// A space is emitted only before the next visible character, so trailing
				// whitespace is dropped and leading whitespace becomes one space; e.g. " a\n  b "
				// becomes " a b".
				if (lastLTSpace) {
					s.append(' ');
				}
				lastLTSpace = false;
				s.append(ch);
				continue;
			}
	        lastLTSpace = true;
		}
		return s.toString();
	}
	
	

	@Override
	public boolean isType(int type) {
		// Matches mask bit 4.
		return (type & 4) != 0;
	}




	@Override
	public String getSGFString(GameIOConfig config) {
		return escape(config != null ? config.encode(text) : text);
	}




	@Override
	public String getString() {
		return text;
	}


	@Override
	public String testInputConversion(GameIOConfig config) {
		return config.decode(ElementaryValue.unquoteString(rawText), true); 
	}

	@Override
	public void doInputConversion(Game game) {
		GameIOConfig config = game.getConfig();
		String text = unquoteString(rawText);
		text = config.decode(text);
		text = joinLines(text);
		this.text = text;
	}
}
