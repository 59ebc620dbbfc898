/*
 * Defines immutable rule configurations; Lombok generates getters, equals, hashCode, toString, an
 * all-fields constructor and a builder whose setters carry a set prefix. Named presets start from
 * startBuilder, which fixes name and game type, and fromRule maps a parsed GameRule to one of
 * these shared presets. Fields a preset leaves unset keep the builder defaults of 0 or false.
 */
package go.board;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;
import net.alromex.sgf.property.GameRule;

@Data
@Builder(setterPrefix = "set")
@ToString
@AllArgsConstructor
public class RuleSet {

    /**
     * The three atarigo presets differ only in atariCapture and in ATARIGO_1 using koRule 0
     * instead of 1.
     */
    public static final RuleSet ATARIGO_1 = startBuilder("Atarigo", 1).
        setAtariCapture(1)
        .setKoRule(0)
        .setSuicideRule(1)
        .build();

    public static final RuleSet ATARIGO_3 = startBuilder("Atarigo", 1)
        .setAtariCapture(3)
        .setKoRule(1)
        .setSuicideRule(1)
        .build();

    public static final RuleSet ATARIGO_5 = startBuilder("Atarigo", 1)
        .setAtariCapture(5)
        .setKoRule(1)
        .setSuicideRule(1)
        .build();

    public static final RuleSet JAPANESE = startBuilder("Japanese", 2)
        .setTerritory(true)
        .setKoRule(1)
        .setSuicideRule(1)
        .build();

    public static final RuleSet CHINESE = startBuilder("Chinese", 2)
        .setKoRule(1)
        .setSuicideRule(1)
        .setHandicapBonus(2)
        .build();

    public static final RuleSet AGA = startBuilder("AGA", 2)
        .setKoRule(3)
        .setSuicideRule(1)
        .setHandicapBonus(1)
        .setPassStones(true)
        .build();

    public static final RuleSet TROMP_TAYLOR = startBuilder("Tromp-Taylor", 2)
        .setKoRule(2)
        .setSuicideRule(0)
        .setCaptureAll(true)
        .build();

    public static final RuleSet NEW_ZEALAND = startBuilder("NZ", 2)
        .setKoRule(2)
        .setSuicideRule(0)
        .build();

    /**
     * A missing rule falls back to JAPANESE and any unrecognised rule number to CHINESE; an
     * atarigo rule with a capture count other than 3 or 5, such as 2, gets ATARIGO_1.
     */
    public static RuleSet fromRule(GameRule rule) {
        if (rule == null) {
            return JAPANESE;
        }
        switch (rule.getRuleNro()) {
            case GameRule.R_AGA: return AGA;
            case GameRule.R_JAPANESE: return JAPANESE;
            case GameRule.R_NEWZEALAND: return NEW_ZEALAND;
            case GameRule.R_CHINESE: return CHINESE;
            case GameRule.R_TROMP_TAYLOR: return TROMP_TAYLOR;
            case GameRule.R_ATARIGO: {
                if (rule.getAtarigoCapture() == 3)
                    return ATARIGO_3;
                if (rule.getAtarigoCapture() == 5)
                    return ATARIGO_5;
                return ATARIGO_1;
            }
            default: return CHINESE;
        }
    }

    private static RuleSetBuilder startBuilder(String name, int gameType) {
        return builder()
            .setName(name)
            .setGameType(gameType);
    }

    /**
     * Returns the same value as the getName getter Lombok generates.
     */
    public String getRuleName() {
        return name;
    }

    private final String name;
    /**
     * 1 for every atarigo preset and 2 for every other preset.
     */
    private final int gameType;
    /**
     * atari go capture setting
     */
    private final int atariCapture;
    /**
     * type of ko rule
     */
    private final int koRule;
    /**
     * type of suicide rule
     */
    private final int suicideRule;
    /**
     * territory scoring = true
     * area scoring = false
     */
    private final boolean territory;
    /**
     * Set to true only by TROMP_TAYLOR among the presets.
     */
    private final boolean captureAll;

    /**
     * do passes count as stones for scoring
     *
     */
    private final boolean passStones;

    /**
     * 2 for CHINESE, 1 for AGA and 0 for every other preset.
     */
    private final int handicapBonus;
}
