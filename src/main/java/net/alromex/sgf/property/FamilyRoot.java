/*
 * Reads the root-node properties GM, SZ, CA, FF, AP and ST from a parsed container to build a Game
 * with its board size, character set and variation style, and writes those properties back out on
 * save. When the file names no charset and the caller supplies none, it can guess one if automatic
 * detection is enabled in settings. The guess runs in three stages: the ICU CharsetDetector over
 * collected text bytes, then a score for each candidate charset from a bundled
 * character-statistics table loaded once into CharStats, then regex patterns matched against
 * decoded game-information values.
 */
package net.alromex.sgf.property;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

import net.alromex.sgf.FamilyDef;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.Game;
import net.alromex.sgf.GenericProperty;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFConfig;
import net.alromex.sgf.SGFSettings;
import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.parser.GameIOConfig;
import net.alromex.sgf.parser.NodeDataContainer;
import net.alromex.sgf.parser.PropertyValue;
import net.alromex.sgf.parser.SGFReadWarning;
import net.alromex.sgf.parser.type.CharValue;
import net.alromex.sgf.parser.type.IntValue;
import net.alromex.sgf.parser.type.StringValue;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

/**
 * Info about the properties of the root node.
 */
public class FamilyRoot extends FamilyDef {
	public static final int CHAR_MAX = 196608; // 64 * 1024 * 3

	static FamilyRoot INSTANCE = new FamilyRoot();

	static class CharStats {
		/**
		 * Each byte packs two 4-bit stats, indexed by codepoint / 2: the low nibble belongs to the
		 * even code point and the high nibble to the odd one. Code points at or above CHAR_MAX
		 * fall outside the table and are not scored.
		 */
		byte[] stats = new byte[CHAR_MAX / 2];

		CharStats() {
			InputStream in = null;
			try {
				in = getClass().getResourceAsStream(
						"/net/alromex/sgf/property/charstat");
				DataInputStream data = new DataInputStream(
						new BufferedInputStream(in, 1024));
				data.readFully(stats);
				data.close();
			} catch (IOException e) {
				// If the read fails partway, bytes not yet read stay 0, and a 0 stat makes
				// minStatOf report 0 for any string that contains such a character.
				SGFUtil.logInternal("character stat reading", e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e1) {
					}
				}
			}
		}

		/**
		 * Returns the lowest stat among code points above 255, or 100 when none are scored, and
		 * stops early at 0. For example, code point 0x4E01 reads byte 0x2700 and, being odd, uses
		 * that byte's high nibble.
		 */
		public int minStatOf(String str) {
			int codepoint;
			int min = 100, stat;
			int pos;
			for (int i = 0; i < str.length(); i++) {
				pos = i;
				codepoint = str.codePointAt(pos);
				// A supplementary code point spans two chars, so the low surrogate is skipped.
				if (codepoint >= 0x10000) {
					i++;
				}
				if (codepoint > 255) {
					pos = codepoint / 2;
					if (pos < stats.length) {
						stat = stats[pos];
						if ((codepoint & 1) != 0) {
							stat >>= 4;
						}
						stat &= 15;
						if (stat < min) {
							min = stat;
							if (min == 0) {
								break;
							}
						}
					}
				}
			}

			return min;
		}
	}

	/**
	 * Loaded once at class initialization and shared by every call to scoreCharset.
	 */
	static CharStats charStats = new CharStats();

	/**
	 * Only these properties feed the byte-level detector in collectTextBytes.
	 */
	private static final HashSet<String> textPropIds = new HashSet<String>(
			Arrays.asList(new String[] { "C", "N", "AN", "BT", "CP", "EV", "GN",
					"GC", "ON", "OT", "PB", "PC", "PW", "RO", "RU", "SO", "US",
					"WT" }));

	/**
	 * Indexes into each pattern set; propPatternIndex picks one of them for each property id.
	 */
	private static final int WIN_VALUE = 0;
	private static final int EVENT_VALUE = 1;
	private static final int PLAYERNAME_VALUE = 2;
	private static final int DATE_VALUE = 3;
	private static final int PLACE_VALUE = 4;

	/**
	 * A null entry means that kind of property is not tested for the charsets using this set.
	 */
	private static final String rankPatternsJa[] = {
			"(\u7d1a)|(\u6bb5)",
			"(\u767d)|(\u9ed1)|(\u6295\u5b50)|(\u6295\u3052)",
			null,
			null, null };
	private static final String rankPatternsKo[] = {
			"(\uae09)|(\u7d1a)|(\ub2e8)",
			"(\uc218)|(\ud751)|(\ubc31)|(\uc0c9)",
			null, null, null };
	private static final String playerPatterns[] = { "(\u50c7)",
			"(\u52dd)|(\u767d)|(\u9ed1)|(\u6e56\ue60f)", "(\u7733\u7fd1)",
			"(\u6045\u8d99)|(\uf81f)", "(\u6a94)" };

	/**
	 * Parallel to patternSets: charset i is tested with the patterns of set i. The order sets
	 * priority, because the first match wins in detectCharset.
	 */
	private static final String legacyCharsets[] = { "EUC-KR", "EUC-JP",
			"SJIS", "EUC-CN", "GB18030", "Big5", "EUC-CN", "Big5" };

	private static final String[][] patternSets = { rankPatternsKo,
			rankPatternsJa, rankPatternsJa, rankPatternsJa, rankPatternsJa,
			rankPatternsJa, playerPatterns, playerPatterns };

	private static final HashMap<String, Integer> propPatternIndex = new HashMap<String, Integer>();

	private final GenericProperty gameTypeProp = new PropDef("GM", this, 1, 1,
			1, "1");
	private final GenericProperty charsetProp = new PropDef("CA", this, 1, 1,
			4);
	private final GenericProperty fileFormatProp = new PropDef("FF", this, 1, 1,
			1, "0");
	private final GenericProperty appProp = new PropDef("AP", this, 1, 2,
			4);
	private final GenericProperty sizeProp = new PropDef("SZ", this, 1, 2,
			1, "19");
	private final GenericProperty styleProp = new PropDef("ST", this, 0, 1,
			1, "0");
	
	/**
	 * Order matters: entry 0 is the platform default when it is multibyte (otherwise null and
	 * skipped) and receives a score bonus, and ties keep this order.
	 */
	private static final String[] candidateCharsets = {
			defaultMultibyteCharset(), "UTF-8",
			"EUC-KR", "EUC-JP", "SJIS", "GB18030", "Big5", "Big5_HKSCS",
			"GBK", "TIS620" };

	static {
		propPatternIndex.put("WR", WIN_VALUE);
		propPatternIndex.put("BR", WIN_VALUE);
		propPatternIndex.put("RE", EVENT_VALUE);
		propPatternIndex.put("PB", PLAYERNAME_VALUE);
		propPatternIndex.put("PW", PLAYERNAME_VALUE);
		propPatternIndex.put("DT", DATE_VALUE);
		propPatternIndex.put("PC", PLACE_VALUE);
	}

	/**
	 * Built once at class load with the same shape as patternSets, holding null wherever the
	 * source pattern is null.
	 */
	private static final Pattern[][] compiledPatterns = new Pattern[patternSets.length][];

	static {
		for (int i = 0; i < patternSets.length; i++) {
			String[] curSet = patternSets[i];
			compiledPatterns[i] = new Pattern[curSet.length];
			for (int j = 0; j < curSet.length; j++) {
				if (curSet[j] != null) {
					compiledPatterns[i][j] = Pattern.compile(curSet[j]);
				}
			}
		}
	}

	protected FamilyRoot() {
		super();

		addProp(gameTypeProp);
		addProp(charsetProp);
		addProp(fileFormatProp);
		addProp(appProp);
		addProp(sizeProp);
		addProp(styleProp);

		addProp(new PropDef("WV", this, 0, 1, 4));

	}

	/**
	 * Returns the platform default charset's name only when its encoder may need more than 1.5
	 * bytes per char; otherwise it returns null.
	 */
	private static String defaultMultibyteCharset() {
		String mbName = null;
		Charset set = Charset.defaultCharset();
		if (set.newEncoder().maxBytesPerChar() > 1.5) {
			mbName = set.name();
		}
		return mbName;
	}

	/**
	 * Returns null when no stage reaches a decision.
	 */
	private String detectCharset(NodeDataContainer ndc) {
		byte[] text = collectTextBytes(ndc);
		String curCharset;
		int confidence;
		int maxConfidence = 0;
		LinkedHashSet<String> guesses = new LinkedHashSet<String>();

		/* Guess using the character set detector */
		if (text != null && text.length > 0) {
			CharsetMatch match = new CharsetDetector().setText(text).detect();
			// A detector confidence above 20 on its 0 to 100 scale is accepted immediately,
			// skipping the later stages.
			if (match != null && match.getConfidence() > 20) {
				return match.getName();
			}
		}

		/*
		 * use our own character stat table: test various common encodings on
		 * the game text information, find the best match, and maybe choose it.
		 */
		for (int i = 0; i < candidateCharsets.length; i++) {
			curCharset = candidateCharsets[i];
			if (curCharset != null) {
				confidence = scoreCharset(ndc, curCharset);
				// the platform's multibyte default charset is preferred
				if (confidence > 0 && i == 0) {
					// Example: a default charset scoring 4 becomes 4 * 3 / 2 + 1 = 7.
					confidence = confidence * 3 / 2 + 1;
				}
				// Using >= lets equal scores pile up as ties, while a strictly higher score clears
				// the earlier guesses. For example, if two candidates both score 5, both are kept
				// and the pattern stage decides between them.
				if (confidence > 0 && confidence >= maxConfidence) {
					if (confidence > maxConfidence) {
						guesses.clear();
					}
					guesses.add(curCharset);
					maxConfidence = confidence;
				}
			}
		}

		// A single best candidate wins outright; ties, or no positive score at all, move on to the
		// pattern test.
		if (guesses.size() == 1) {
			return guesses.iterator().next();
		}

		/* 
		 * use patterns of game information to test for East Asian encodings.
		 */
		for (int i = 0; i < legacyCharsets.length; i++) {
			curCharset = legacyCharsets[i];
			if (matchesPatterns(ndc, curCharset, compiledPatterns[i])) {
				return curCharset;
			}
		}

		/* for undecided, choose the first one */
		if (guesses.size() > 1) {
			return guesses.iterator().next();
		}

		return null;
	}

	/**
	 * Collect the game text information from the node in a byte array, mostly
	 * to prepare for character set guessing.
	 */
	private byte[] collectTextBytes(NodeDataContainer ndc) {

		// copy text properties into a byte array for the detectors.

		StringBuilder sbuf = new StringBuilder();
		PropertyValue pv;
		List<PropertyValue> pvList;
		byte[] b;
		GenericProperty gp;
		int cnt = 0;

		// Walks at most 50 chained containers and stops once 100 chars are gathered. The limit is
		// checked only per container, so the result can exceed 100 chars.
		while (cnt < 50 && ndc != null && sbuf.length() < 100) {
			// limit the number of containers visited.
			Iterator<GenericProperty> it = ndc.getPropertyIterator();
			while (it.hasNext()) {
				gp = it.next();
				if (textPropIds.contains(gp.getSGFId())) {
					pvList = ndc.getProperty(gp);
					if (pvList != null) {
						for (PropertyValue pv3 : pvList) {
							pv = pv3;
							if (!pv.isValueEmpty()) {
								sbuf.append((pv.getValue1()).getString());
								sbuf.append(" ");
							}
						}
					}
				}
			}
			ndc = ndc.getNextContainer();
			cnt++;
		}

		b = new byte[sbuf.length()];
		// The cast keeps only the low 8 bits of each char.
		for (int i = 0; i < sbuf.length(); i++) {
			b[i] = (byte) sbuf.charAt(i);
		}

		return b;
	}

	/**
	 * Decodes the first value of every non-empty property in this one container, not only the text
	 * properties. It returns 0 if the charset is invalid, any decode fails, or any scored
	 * character has stat 0; otherwise it returns the lowest stat.
	 */
	private int scoreCharset(NodeDataContainer ndc, String popularCharset) {
		GameIOConfig ioConfig = new GameIOConfig();
		ioConfig.setCharacterSet(popularCharset);
		int min = 100;
		String val;

		if (!ioConfig.isValidCharacterSet()) {
			return 0;
		}

		Iterator<GenericProperty> it = ndc.getPropertyIterator();
		while (it.hasNext()) {
			List<PropertyValue> pvList = ndc.getProperty(it.next());
			if (pvList != null) {
				for (PropertyValue pv : pvList) {
					if (!pv.isValueEmpty()) {
						val = pv.getValue1().testInputConversion(ioConfig);
						if (val == null) {
							// failed conversion returns 0.
							return 0;
						}
						min = Math.min(min, charStats.minStatOf(val));
						if (min == 0) {
							return 0;
						}
					}
				}
			}
		}

		// A value of 100 means no character above 255 was seen, so text that is pure ASCII scores
		// 0 for every candidate.
		return min == 100 ? 0 : min;
	}

	/**
	 * Returns true on the first pattern found in a decoded value, and false as soon as any tested
	 * value fails to decode. Only properties listed in propPatternIndex that have a non-null
	 * pattern for this charset are tested.
	 */
	private boolean matchesPatterns(NodeDataContainer ndc, String charset,
			Pattern[] patterns) {
		String val;
		GameIOConfig ioConfig = new GameIOConfig();
		List<PropertyValue> pvList;
		Integer index;
		boolean result = false;

		ioConfig.setCharacterSet(charset);
		Iterator<GenericProperty> it = ndc.getPropertyIterator();
		while (it.hasNext()) {
			GenericProperty gp = it.next();
			index = propPatternIndex.get(gp.getSGFId());
			if (index != null && patterns[index] != null) {
				pvList = ndc.getProperty(gp);
				if (pvList != null) {
					for (PropertyValue pv : pvList) {
						if (!pv.isValueEmpty()) {
							val = pv.getValue1().testInputConversion(ioConfig);
							if (val == null) {
								return false;
							}
							if (val.length() > 0) {
								result |= patterns[index].matcher(val).find();
							}
							if (result) {
								return true;
							}
						}
					}
				}
			}
		}

		return result;
	}

	public Game getGame(NodeDataContainer ndc, String charset) {
		List<PropertyValue> pvList;
		Game game;
		PropertyValue pv;

		pvList = ndc.getProperty(gameTypeProp);
		if (pvList != null) {
			pv = pvList.get(0);
			pv.getValueCount();
		}
		// The default is 19x19. A single SZ value gives a square board, and each side is clamped
		// to 1..52, so SZ[60:7] becomes 52x7.
		int xSize = 19;
		int ySize = 19;
		pvList = ndc.getProperty(sizeProp);
		if (pvList != null && pvList.get(0).getValueCount() > 0) {
			xSize = pvList.get(0).getValue1().getInt();
			if (pvList.get(0).getValueCount() > 1) {
				ySize = pvList.get(0).getValue2().getInt();
			} else {
				ySize = xSize;
			}
			xSize = Math.max(1, Math.min(52, xSize));
			ySize = Math.max(1, Math.min(52, ySize));
		}

		game = new Game(xSize, ySize, getSGFConfig(ndc));
		GameIOConfig gameConfig = game.getConfig();
		// ISO8859-1 is set first, so the game keeps it when no later step sets a charset.
		gameConfig.setCharacterSet("ISO8859-1");

		String charsetName = null;
		pvList = ndc.getProperty(charsetProp);
		if (pvList != null && !pvList.isEmpty()) {
			pv = pvList.get(0);

			if (pv != null && !pv.isValueEmpty()) {
				charsetName = pv.getValue1().getString().trim();
				if (charsetName.length() == 0) {
					charsetName = null;
				}
			}
		}

		// Precedence runs from the file's CA, to the caller's charset, to detection if it is
		// enabled. A caller's charset is applied here directly and skips the decode check below.
		if (charsetName == null && charset != null) {
			gameConfig.setCharacterSet(charset);
		} else if (charsetName == null
				&& SGFSettings.getSGFSettings().isAutoCharacterSet()) {
			charsetName = detectCharset(ndc);
		}

		if (charsetName != null && charsetName.length() != 0) {
			gameConfig.setCharacterSet(charsetName);
			if (!gameConfig.canDecode()) {
				// An undecodable charset adds a warning, but it stays set on the returned game.
				game.addError(new SGFReadWarning(ndc, true,
						16, charsetName));
			}
		}

		pvList = ndc.getProperty(styleProp);
		if (pvList != null) {
			int style = 0;
			// An ST with no value sets style 0; a missing ST leaves the game's own style
			// unchanged.
			if (pvList.get(0).getValueCount() > 0) {
				style = pvList.get(0).getValue1().getInt();
			}
			game.setVariationStyle(style);
		}
		return game;
	}

	public SGFConfig getSGFConfig(NodeDataContainer ndc) {
		SGFConfig sc = new SGFConfig();
		List<PropertyValue> pvList;

		pvList = ndc.getProperty(fileFormatProp);
		if (pvList != null) {
			if (pvList.get(0).getValueCount() > 0) {
				sc.setFileFormat(pvList.get(0).getValue1().getInt());
			}
		}

		pvList = ndc.getProperty(appProp);
		if (pvList != null) {
			if (pvList.get(0).getValueCount() > 0) {
				// AP's first value is the application name and its optional second value is the
				// version.
				sc.setApplicationName(pvList.get(0).getValue1().getString());
				if (pvList.get(0).getValueCount() > 1) {
					sc.setApplicationVersion(pvList.get(0).getValue2()
							.getString());
				}
			}
		}

		return sc;
	}

	/**
	 * Always writes FF as 4 and GM as 1, AP as AlroMex with SGFUtil's version, and SZ as a single
	 * value when the board is square.
	 */
	public void parseNode2SGF(Game game, Node node, NodeDataContainer ndc) {
		PropertyValue pv;
		pv = PropertyValue.getPropertyValue(new IntValue(4));
		ndc.addProperty(getProperty("FF"), pv);
		pv = PropertyValue.getPropertyValue(new IntValue(1));
		ndc.addProperty(getProperty("GM"), pv);
		pv = PropertyValue.getPropertyValue(new StringValue("AlroMex"),
				new StringValue(SGFUtil.getVersion()));
		ndc.addProperty(getProperty("AP"), pv);
		int xSize = game.getXSize();
		int ySize = game.getYSize();

		if (xSize == ySize) {
			pv = PropertyValue.getPropertyValue(new IntValue(xSize));
			ndc.addProperty(getProperty("SZ"), pv);
		} else {
			pv = PropertyValue.getPropertyValue(new IntValue(xSize),
					new IntValue(ySize));
			ndc.addProperty(getProperty("SZ"), pv);
		}
		String charsetName = game.getConfig().getCharacterSet();
		// CA is left out when the game config has no charset name.
		if (charsetName != null && charsetName.length() > 0) {
			pv = PropertyValue.getPropertyValue(new CharValue(charsetName));
			ndc.addProperty(getProperty("CA"), pv);
		}

		pv = PropertyValue.getPropertyValue(new IntValue(game
				.getVariationStyle()));
		ndc.addProperty(getProperty("ST"), pv);
	}

	/**
	 * The root family keeps no per-node value, so this and parseSGF2Node both return null.
	 */
	public Class<FamilyValue> getDataClass() {
		return null;
	}

	public int getGroup() {
		return 8;
	}

	public FamilyValue parseSGF2Node(Game game, Node node,
			HashMap<GenericProperty, ArrayList<PropertyValue>> hm) {
		return null;
	}

	public static FamilyRoot getFamilyRoot() {
		return INSTANCE;
	}

}
