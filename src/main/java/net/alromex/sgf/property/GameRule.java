/*
 * Holds a rule set name as trimmed text and maps it to and from numeric rule ids by
 * case-insensitive prefix matching. An Atarigo name may carry a capture count right after the
 * name. The text never changes after construction and is returned as the SGF value.
 */
package net.alromex.sgf.property;

public class GameRule extends SGFValue {

	public static final GameRule RULE_DEFAULT = new GameRule("Japanese");

	public static final int R_UNKNOWN = 0;
	public static final int R_AGA = 1;
	public static final int R_GOE = 2;
	public static final int R_JAPANESE = 3;
	public static final int R_NEWZEALAND = 4;
	public static final int R_CHINESE = 5;
	public static final int R_TROMP_TAYLOR = 6;
	public static final int R_ATARIGO = 7;

	public static final String RULES_AGA = "AGA";
	public static final String RULES_GOE = "GOE";
	public static final String RULES_JAPANESE = "Japanese";
	public static final String RULES_NEWZEALAND = "NZ";
	public static final String RULES_CHINESE = "Chinese";
	public static final String RULES_TROMP_TAYLOR = "Tromp-Taylor";
	public static final String RULES_ATARIGO = "Atarigo";

	private final String ruleText;
	
	public GameRule(String sgfValue) {
		this.ruleText = sgfValue != null ? sgfValue.trim() : "";
	}

	public int getAtarigoCapture() {
		if (!isAtarigo()) {
			return 0;
		}
		// Only the first character after the name counts: "Atarigo3" gives 3, "Atarigo 12" gives 1
		// from its leading digit, and plain "Atarigo" defaults to 1. Non-Atarigo rules give 0.
		String captureText = ruleText.substring(RULES_ATARIGO.length()).trim();
		if (captureText.length() > 0 && Character.isDigit(captureText.charAt(0))) {
			return Integer.parseInt(captureText.substring(0,1));
		}
		return 1;
	}

	public int getRuleNro() {
		return getRuleNro(ruleText);
	}

	/**
	 * Case-insensitive prefix test; a name longer than the stored text never matches.
	 */
	public boolean isRule(String ruleText) {
		if (this.ruleText.length() < ruleText.length()) {
			return false;
		}
		return this.ruleText.substring(0, ruleText.length()).equalsIgnoreCase(ruleText);
	}

	/**
	 * The input is upper-cased once and compared in order, so the first matching prefix wins:
	 * "japanese 6.5 komi" gives R_JAPANESE. Text matching none gives R_UNKNOWN.
	 */
	public static int getRuleNro(String ruleText) {
		ruleText = ruleText.toUpperCase();
		if (ruleText.startsWith(RULES_AGA)) {
			return R_AGA;
		}
		if (ruleText.startsWith(RULES_GOE)) {
			return R_GOE;
		}
		if (ruleText.startsWith(RULES_NEWZEALAND)) {
			return R_NEWZEALAND;
		}
		if (ruleText.startsWith(RULES_CHINESE.toUpperCase())) {
			return R_CHINESE;
		}
		if (ruleText.startsWith(RULES_JAPANESE.toUpperCase())) {
			return R_JAPANESE;
		}
		if (ruleText.startsWith(RULES_CHINESE.toUpperCase())) {
			return R_CHINESE;
		}
		if (ruleText.startsWith(RULES_TROMP_TAYLOR.toUpperCase())) {
			return R_TROMP_TAYLOR;
		}
		if (ruleText.startsWith(RULES_ATARIGO.toUpperCase())) {
			return R_ATARIGO;
		}
		return R_UNKNOWN;
	}
	
	/**
	 * Produces text such as "Atarigo2", which getAtarigoCapture reads back as 2.
	 */
	public static GameRule createAtarigo(int captureCount) {
		return new GameRule(GameRule.RULES_ATARIGO + captureCount);
	}

	/**
	 * Inverse of getRuleNro for the known ids; any other id, including R_UNKNOWN, gives "".
	 */
	public static String getRuleName(int id) {
		switch (id) {
		case R_AGA:
			return RULES_AGA;
		case R_GOE:
			return RULES_GOE;
		case R_JAPANESE:
			return RULES_JAPANESE;
		case R_NEWZEALAND:
			return RULES_NEWZEALAND;
		case R_CHINESE:
			return RULES_CHINESE;
		case R_TROMP_TAYLOR:
			return RULES_TROMP_TAYLOR;
		case R_ATARIGO:
			return RULES_ATARIGO;
		}
		return "";
	}
	
	@Override
	public String getSgfString() {
		return ruleText;
	}

	public boolean isAtarigo() {
		return this.isRule(RULES_ATARIGO);
	}

	@Override
	public String toString() {
		return ruleText;
	}
}
