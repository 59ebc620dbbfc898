/*
 * Holds a text value as rawText and as text, which doInputConversion sets to the unquoted,
 * config-decoded form; unlike CharValue it keeps line breaks. Output escapes the possibly encoded
 * text.
 */
package net.alromex.sgf.parser.type;

import net.alromex.sgf.Game;
import net.alromex.sgf.parser.ElementaryValue;
import net.alromex.sgf.parser.GameIOConfig;

public class StringValue extends ElementaryValue {
	private String text;
	private String rawText;
	
	public StringValue(String text) {
		this.text = text;
		this.rawText = text;
	}

	@Override
	public boolean isType(int type) {
		// Matches mask bit 8.
		return (type & 8) != 0;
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
		// Previews the decoding of rawText and leaves text unchanged.
		GameIOConfig cfg = config;
		String text = unquoteString(rawText);
		return cfg.decode(text, true);
	}

	@Override
	public void doInputConversion(Game game) {
		GameIOConfig config = game.getConfig();
		String text = unquoteString(rawText);
		text = config.decode(text);
		this.text = text;
	}

	
}
