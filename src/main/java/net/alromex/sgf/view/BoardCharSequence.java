/*
 * Produces successive board labels such as A … Z, AA or 1 … 9, 10 by reading a label's trailing
 * characters as a number written in three alphabets, one each for the leading, middle and last
 * characters. The static helpers pick a cached sequence from a label's last character and hand the
 * label to the instance methods. Those split off a kept prefix, convert the suffix to an index,
 * step the index and write it back as characters. A separate table maps a few symbol strings to
 * integer codes.
 */
package net.alromex.sgf.view;

import java.util.HashMap;
import java.util.HashSet;

public class BoardCharSequence extends CharacterSequence {

	/**
	 * Ids for characterSequenceFactory; characterSequenceFirst(int) returns an empty string for
	 * SEQ_MIXED_LETTER and SEQ_SYMBOLS.
	 */
	public static final int SEQ_UPPER_LETTER = 0;
	public static final int SEQ_LOWER_LETTER = 1;
	public static final int SEQ_HIRAKANA = 2;
	public static final int SEQ_SYMBOLS = 3;
	public static final int SEQ_MIXED_LETTER = 4;
	public static final int SEQ_COUNT = 4;

	private static BoardCharSequence uppercaseSequence = null;
	private static BoardCharSequence lowercaseSequence = null;
	private static BoardCharSequence hiraganaSequence = null;
	private static BoardCharSequence mixedSequence = null;
	private static BoardCharSequence numericSequence = null;
	private static BoardCharSequence symbolSequence = null;

	private String name;
	/**
	 * A one-character suffix uses only lastChars; a longer one takes its first character from
	 * firstChars, its last from lastChars and everything between from middleChars. The counts act
	 * as radices.
	 */
	private String firstChars;
	private int firstCount;
	private String middleChars;
	private int middleCount;
	private String lastChars;
	private int lastCount;

	private static String hiraganaChars = "いろはにほへとちりぬるをわかよたれそつねならむうゐのおくやまけふこえてあさきゆめみしゑひもせす";

	/**
	 * Maps each symbol text to the integer code returned by autoText2Symbol, which gives 0 for any
	 * other text; autoSymbolTexts holds the same keys for isAutoSymbol.
	 */
	private static final HashMap<String, Integer> autoSymbols = new HashMap<String, Integer>();
	private static final HashSet<String> autoSymbolTexts = new HashSet<String>();

	static {
		autoSymbols.put("\u274c", 1);
		autoSymbols.put("\u25ef", 2);
		autoSymbols.put("\u25b3", 3);
		autoSymbols.put("\u25a1", 4);
		autoSymbols.put("\u25c7", 7);
		autoSymbols.put("=", 10);
		autoSymbols.put("-", 9);
		autoSymbols.put("+", 8);

		autoSymbolTexts.addAll(autoSymbols.keySet());
	}

	protected BoardCharSequence() {

	}

	/**
	 * @param name
	 *            The name of the sequence
	 * @param chars
	 *            Same characters for first, middle and last
	 */
	protected BoardCharSequence(String name, String chars) {
		this.name = name;
		this.firstChars = chars;
		this.firstCount = chars.length();

		this.middleChars = chars;
		this.middleCount = chars.length();

		this.lastChars = chars;
		this.lastCount = chars.length();
	}

	/**
	 * @param name
	 *            The name of the sequence
	 * @param firstchars
	 *            Same characters for first and middle
	 * @param lastchars
	 *            Different characters for last
	 */

	protected BoardCharSequence(String name, String firstchars, String lastchars) {
		this.name = name;
		this.firstChars = firstchars;
		this.firstCount = firstchars.length();

		this.middleChars = firstchars;
		this.middleCount = firstchars.length();

		this.lastChars = lastchars;
		this.lastCount = lastchars.length();
	}

	/**
	 * @param name
	 *            The name of the sequence
	 * @param firstchars
	 *            Different characters for first
	 * @param middleChars
	 *            Different characters for middle
	 * @param lastchars
	 *            Different characters for last
	 */

	protected BoardCharSequence(String name, String firstchars, String middleChars, String lastchars) {
		this.name = name;
		this.firstChars = firstchars;
		this.firstCount = firstchars.length();

		this.middleChars = middleChars;
		this.middleCount = middleChars.length();

		this.lastChars = lastchars;
		this.lastCount = lastchars.length();
	}

	public static boolean isAutoSymbol(String text) {
		return autoSymbolTexts.contains(text);
	}

	public static int autoText2Symbol(String text) {
		Integer ret = autoSymbols.get(text);
		if (ret != null)
			return ret;
		return 0;
	}

	/**
	 * Letters and digits are recognised by the last character only, but hiragana only when the
	 * whole label is a contiguous run of hiraganaChars. So a hiragana label with a non-hiragana
	 * prefix returns null, as do null, empty and unrecognised labels.
	 */
	public static BoardCharSequence characterSequence(String truncString) {
		if (truncString == null || truncString.length() == 0) {
			return null;
		}

		char lastChar = truncString.charAt(truncString.length() - 1);

		if (lastChar >= 'A' && lastChar <= 'Z') {
			return characterSequenceFactory(SEQ_UPPER_LETTER);
		} else if (lastChar >= 'a' && lastChar <= 'z') {
			return characterSequenceFactory(SEQ_LOWER_LETTER);
		} else if (hiraganaChars.contains(truncString)) {
			return characterSequenceFactory(SEQ_HIRAKANA);
		} else if (lastChar >= '0' && lastChar <= '9') {
			return numberSequence();
		}

		return null;
	}

	/**
	 * The letter sequences allow both cases before the last character but only their own case in
	 * it, so in the uppercase sequence Z is followed by AA. Unknown ids return null.
	 */
	public static BoardCharSequence characterSequenceFactory(int id) {
		switch (id) {
		case SEQ_UPPER_LETTER:
			if (BoardCharSequence.uppercaseSequence == null) {
				BoardCharSequence.uppercaseSequence = new BoardCharSequence("Uppercase labels",
						"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz", "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			}
			return BoardCharSequence.uppercaseSequence;

		case SEQ_LOWER_LETTER:
			if (BoardCharSequence.lowercaseSequence == null) {
				BoardCharSequence.lowercaseSequence = new BoardCharSequence("Lowercase labels",
						"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", "abcdefghijklmnopqrstuvwxyz");

			}
			return BoardCharSequence.lowercaseSequence;

		case SEQ_MIXED_LETTER:
			if (BoardCharSequence.mixedSequence == null) {
				BoardCharSequence.mixedSequence = new BoardCharSequence("Mixed labels",
						"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz",
						"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");

			}
			return BoardCharSequence.mixedSequence;
		case SEQ_HIRAKANA:
			if (hiraganaSequence == null) {
				hiraganaSequence = new BoardCharSequence("いろは", hiraganaChars);
			}
			return hiraganaSequence;
		case SEQ_SYMBOLS:
			if (symbolSequence == null) {
				symbolSequence = new BoardCharSequence("Symbols", "abcdefghijklmnopqrstuvwxyz",
						"\u25b3\u25a1\u25ef\u274c\u25c7=-+abcdefghijklmnopqrstuvwxyz");
			}
			return symbolSequence;
		default:
			return null;
		}

	}

	public static String characterSequenceFirst(int id) {
		switch (id) {
		case SEQ_UPPER_LETTER:
			return "A";

		case SEQ_LOWER_LETTER:
			return "a";

		case SEQ_HIRAKANA:
			return hiraganaChars.substring(0, 1);

		}
		return "";
	}

	public static String characterSequenceFirst(String truncatedLabel) {
		BoardCharSequence sequence = characterSequence(truncatedLabel);
		if (sequence == null) {
			return null;
		}
		return sequence.getStart(truncatedLabel);
	}

	public static String characterSequencePrevious(String truncatedLabel) {
		BoardCharSequence sequence = characterSequence(truncatedLabel);
		if (sequence == null) {
			return null;
		}
		return sequence.getPrevious(truncatedLabel);
	}

	public static String characterSequenceNext(String truncatedLabel) {
		BoardCharSequence sequence = characterSequence(truncatedLabel);
		if (sequence == null) {
			return null;
		}
		return sequence.getNext(truncatedLabel);
	}

	/**
	 * Leading characters exclude 0, so a numeric label's index equals its decimal value: "9" is 9
	 * and "10" is 10.
	 */
	public static BoardCharSequence numberSequence() {
		if (BoardCharSequence.numericSequence == null) {
			BoardCharSequence.numericSequence = new BoardCharSequence("Numbers", "123456789", "0123456789", "0123456789");

		}
		return BoardCharSequence.numericSequence;
	}

	/**
	 * Reads the suffix as a mixed-radix number. A one-character suffix is its position in
	 * lastChars. A longer one starts from the first character's position plus 1, so it ranks after
	 * every shorter suffix, then multiplies by middleCount for each middle character and by
	 * lastCount for the last, e.g. "25" is (1+1)*10+5. Null, empty or a character outside its
	 * alphabet gives -1.
	 */
	protected int indexOfSuffix(String suffix) {

		int ixOverall = -1;

		if (suffix != null && suffix.length() >= 1) {
			int ixPart;
			int ix = 0;

			if (suffix.length() > 1) {
				// Read first character
				ixPart = this.firstChars.indexOf(suffix.charAt(0));
				if (ixPart < 0) {
					return -1;
				}
				ix = ixPart + 1;
			}

			for (int ixString = 1; ixString < suffix.length() - 1; ++ixString) {
				ixPart = this.middleChars.indexOf(suffix.charAt(ixString));
				if (ixPart < 0) {
					return -1;
				}

				ix = ix * this.middleCount + ixPart;
			}

			ixPart = this.lastChars.indexOf(suffix.charAt(suffix.length() - 1));
			if (ixPart < 0) {
				return -1;
			}

			ix = ix * this.lastCount + ixPart;

			ixOverall = ix;
		}

		return ixOverall;
	}

	/**
	 * If the last character is not in lastChars, the whole label is the prefix and the suffix is
	 * empty. Otherwise it walks left over middle characters, then right until it finds a character
	 * allowed to lead, never past the last one. Numeric example: "A09" scans back to 'A', then
	 * steps over 'A' and over '0', which cannot lead, giving prefix "A0" and suffix "9".
	 */
	protected String[] splitLabel(String fullLabel) {

		String prefix = "";
		String suffix = "";

		if (fullLabel == null) {
			return new String[] { prefix, suffix };
		}

		int ix = fullLabel.length() - 1;
		// Read last character
		if (ix < 0) {
			return new String[] { prefix, suffix };
		}

		char c = fullLabel.charAt(ix);

		if (this.lastChars.indexOf(c) < 0) {
			prefix = fullLabel;
		} else {
			while ((this.middleChars.indexOf(fullLabel.charAt(ix)) >= 0) && (ix > 0)) {
				ix--;
			}

			while ((this.firstChars.indexOf(fullLabel.charAt(ix)) < 0) && (ix < fullLabel.length() - 1)) {
				ix++;
			}

			prefix = fullLabel.substring(0, ix);
			suffix = fullLabel.substring(ix);
		}
		return new String[] { prefix, suffix };
	}

	public int getIndex(String suffix) {
		String splitted[] = splitLabel(suffix);
		return indexOfSuffix(splitted[1]);
	}

	/**
	 * A label without a suffix has index -1, so on the uppercase sequence "Move" becomes "MoveA".
	 */
	public String getNext(String fullLabel) {
		String[] arrayOfString = splitLabel(fullLabel);
		String prefix = arrayOfString[0];
		String suffix = arrayOfString[1];

		int ixcurrent = indexOfSuffix(suffix);
		int ixnext = ixcurrent + 1;

		return prefix + getPresentation(ixnext);
	}

	public String getPrefix(String fullLabel) {
		return splitLabel(fullLabel)[0];
	}

	@Override
	public String getPresentation(int ix) {
		if (ix < lastCount) {
			return Character.toString(this.lastChars.charAt(ix));
		}

		StringBuilder buf = new StringBuilder(
				Character.toString(this.lastChars.charAt(ix % this.lastCount)));

		for (int rem = ix / this.lastCount;; rem = rem / this.middleCount) {
			if (rem - 1 >= firstCount) {
				buf.insert(0, this.middleChars.charAt(rem % this.middleCount));
			} else {
				buf.insert(0, this.firstChars.charAt(rem - 1));
				return buf.toString();
			}
		}
	}

	/**
	 * Clamped at 0, so stepping back from the first element, or from a label without a suffix,
	 * gives the first element.
	 */
	public String getPrevious(String fullLabel) {
		String[] arrayOfString = splitLabel(fullLabel);
		String prefix = arrayOfString[0];
		String suffix = arrayOfString[1];

		int ixcurrent = indexOfSuffix(suffix);

		int ixprevious = ixcurrent - 1;
		if (ixprevious < 0) {
			ixprevious = 0;
		}

		return prefix + getPresentation(ixprevious);
	}

	public String getStart(String fullLabel) {
		String[] arrayOfString = splitLabel(fullLabel);
		String prefix = arrayOfString[0];

		return prefix + getPresentation(0);
	}

	@Override
	public String getName() {
		return this.name;
	}

}
