package net.alromex.sgf.text;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Constants;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameConf;
import net.alromex.sgf.Node;
import net.alromex.sgf.PlatformInterfaces;
import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.property.GameDate;
import net.alromex.sgf.property.GameOverTime;
import net.alromex.sgf.property.GameResult;
import net.alromex.sgf.property.GameTime;
import net.alromex.sgf.property.ValueInfo;
import net.alromex.sgf.property.ValueSetup;
import net.alromex.sgf.view.BoardCharSequence;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.DiagramCounters;

/**
 * Utility class for texts used in SGF operations
 */
public class SgfTextUtil {
    public static final int VARIATION_MAX = 26;
    public static final int SGF_TXT_GAMEINFO_LINE = 1;
    public static final int SGF_TXT_GAMEINFO_MULTILINE = 2;
    public static final int SGF_TXT_GAMEINFO_NOPLAYER_LINE = 3;
    public static final int SGF_TXT_GAMEINFO_NOPLAYER_MULTILINE = 4;
    public static final int SGF_TXT_TIME_FORMAT = 5;
    public static final int SGF_TXT_TIME_FORMAT_H = 6;
    public static final int SGF_TXT_TIME_FORMAT_M = 7;
    public static final int SGF_TXT_TIME_FORMAT_S = 8;
    public static final int SGF_TXT_TIME_FORMAT_SS = 9;
    public static final int SGF_TXT_COLOR_BLACK = 10;
    public static final int SGF_TXT_COLOR_WHITE = 11;
    public static final int SGF_TXT_NRO_BLACK = 12;
    public static final int SGF_TXT_NRO_WHITE = 13;
    public static final int SGF_TXT_COLOR_BLACK_SHORT = 14;
    public static final int SGF_TXT_COLOR_WHITE_SHORT = 15;
    public static final int SGF_TXT_NRO_BLACK_SHORT = 16;
    public static final int SGF_TXT_NRO_WHITE_SHORT = 17;

    /**
     * Fetched once when the class loads. All texts below go through this instance.
     */
    private static PlatformInterfaces uiCallbacks = SGFUtil.getUiCallbacks();
    //Characters used for moves in variations
    static BoardCharSequence variationChars;
    //Index of main variation character, negative if main variation character is not used
    private static int mainVariationOffset = 0;
    /**
     * Each pair is stored in both directions so it can be found from either property.
     * getPropertyValue decides which side of a pair is actually shown.
     */
    private static final Map<String, String> pairedProperties = new HashMap<>();
    static {
        pairedProperties.put("PW", "WR");
        pairedProperties.put("PB", "BR");
        pairedProperties.put("WR", "PW");
        pairedProperties.put("BR", "PB");
        pairedProperties.put("TM", "OT");
        pairedProperties.put("OT", "TM");
        pairedProperties.put("EV", "RO");
        pairedProperties.put("RO", "EV");
    }
    static {
        variationChars = BoardCharSequence.characterSequenceFactory(4);
    }

    private static final char[] KANJI_DIGITS = {'?', '一', '二', '三', '四', '五', '六', '七', '八', '九', '十'};

    private static String[] japaneseCoordCache;

    /**
     * Splits a length in seconds into hours, minutes and seconds, each text coming from the UI
     * callbacks. For example, 3725 gives h=1, m=2, s=5. 3605 gives h=1, m=0, s=5, and the minutes
     * are still printed because an hour is present.
     */
    private static String formatDuration(double duration) {
        int h = (int) (duration / 60 / 60);
        duration = duration % (60 * 60);
        int m = (int) (duration / 60);
        duration = duration % 60;
        int s = (int) (duration);
        String hTxt = "";
        String mTxt = "";
        String sTxt;
        if (h != 0) {
            hTxt = uiCallbacks.getSgfText(SGF_TXT_TIME_FORMAT_H, new Object[]{h});
        }
        // Minutes are printed whenever hours are, even when zero, so the hour and second parts
        // never stand next to each other.
        if (h != 0 || m != 0) {
            mTxt = uiCallbacks.getSgfText(SGF_TXT_TIME_FORMAT_M, new Object[]{m});
        }
        // Since s is an int, this always takes the first branch. Seconds are shown when they are
        // non-zero, or when they are the only unit, so zero comes out as zero seconds.
        if (Math.abs(s - Math.round(s)) < 0.01) {
            sTxt = "";
            if (h == 0 && m == 0 || s != 0) {
                sTxt = uiCallbacks.getSgfText(SGF_TXT_TIME_FORMAT_S, new Object[]{s});
            }
        } else {
            sTxt = "";
            if (h == 0 && m == 0 || s != 0) {
                sTxt = uiCallbacks.getSgfText(SGF_TXT_TIME_FORMAT_SS, new Object[]{s});
            }
        }
        return uiCallbacks.getSgfText(SGF_TXT_TIME_FORMAT, new Object[]{hTxt, mTxt, sTxt});
    }

    /**
     * Returns the variation number for given variation character.
     * @param ch Variation character
     * @return Variation number (0,1,...{@link #VARIATION_MAX}), 0 for main variation
     * @see #variation2Char(int)
     */
    public static int char2Variation(String ch) {
        int idx = variationChars.getIndex(ch);
        // Reverses variation2Char. With offset 2: index 2 gives 0, index 0 gives 1, index 1 gives
        // 2, and index 3 gives 3. With a negative offset, index i gives i+1.
        if (idx == mainVariationOffset) {
            return 0;
        } else if (idx < mainVariationOffset || mainVariationOffset < 0) {
            return idx + 1;
        } else {
            return idx;
        }
    }

    /**
     * Formats a title string by filling in variables in format
     * @param game Game which contains given node (may be null)
     * @param node Node which which figure title is presented
     * @param format Title format as java MessageFormat
     * @param counters Counters, may be null
     * @return Formatted title
     * @see MessageFormat
     */
    public static String formatTitle(Game game, Node node, String format, DiagramCounters counters) {
        int nodeMainNum, nodeVarNum, nodeTotalNum, nodeNum;
        // headSet counts only the nodes sorted before this node. The increment below adds the node
        // itself to whichever count it belongs to.
        nodeMainNum = game == null ? 0 : game.getDiagramMainNodes().headSet(node).size();
        nodeVarNum = game == null ? 0 : game.getDiagramVarNodes().headSet(node).size();
        // With no game, the node counts as a main node. Otherwise it is a main node only when its
        // parent is the root.
        boolean isMainNode = !(game != null && game.getRoot() != node.getParent());
        if (isMainNode) {
            nodeNum = ++nodeMainNum;
        } else {
            nodeNum = ++nodeVarNum;
        }
        nodeTotalNum = nodeMainNum + nodeVarNum;
        int mainC, varC, totalC, gameC, fileC;
        boolean cc;
        if (counters != null) {
            mainC = counters.getMainStart();
            varC = counters.getVarStart();
            gameC = counters.getGameNro();
            fileC = counters.getFileNro();
            cc = counters.isCombineCounts();
        } else {
            mainC = 0;
            varC = 0;
            gameC = 0;
            fileC = 0;
            cc = false;
        }
        ValueSetup setup = node != null ? node.getValueSetup() : null;
        int toPlay = setup != null ? setup.getNextToPlay() : 0;
        // Braces switch to MessageFormat with arguments: 0 main count, 1 variation count, 2 their
        // sum, 3-5 the same offset by the counter starts, 6 game and 7 file number (both 1-based),
        // and 8 the next player to play.
        if (format.indexOf('{') >= 0 && format.indexOf('}') >= 0) {
            //Format given as objectformat, fill in all variables available.
            mainC += nodeMainNum;
            varC += nodeVarNum;
            totalC = mainC + varC;
            // On a bad pattern the error is logged and the format is returned unchanged.
            try {
                format = MessageFormat.format(format, nodeMainNum, nodeVarNum, nodeMainNum + nodeVarNum,
                        mainC, varC, totalC, (gameC + 1), (fileC + 1), toPlay);
            } catch (IllegalArgumentException e) {
                SGFUtil.printLog("Title format error", e);
            }
        } else {
            //#-character used, only numbering allowed
            if (cc) {
                nodeNum = nodeTotalNum;
            }
            // '#' has no regex meaning, so every '#' is replaced literally.
            format = format.replaceAll("#", String.valueOf(nodeNum));
        }
        return format;
    }

    /**
     * Returns a name for specified color. This text is displayed varies between
     * application and language.
     * @param color Color code (1 = black, 2 = white)
     * @return The color name or "?" if not known
     */
    public static String getColorName(int color) {
        if (color == Constants.COLOR_BLACK) {
            return uiCallbacks.getSgfText(SGF_TXT_COLOR_BLACK, null);
        } else if (color == Constants.COLOR_WHITE) {
            return uiCallbacks.getSgfText(SGF_TXT_COLOR_WHITE, null);
        } else {
            return "?";
        }
    }

    /**
     * Returns a Japanese presentation of given board number coordinate
     * @param coord Number coordinate
     * @return Japanese coordinate presentation
     */
    public static String getCoord2Japanese(int coord) {
        // Only 1-52 can be converted; anything else shows "?".
        if (coord <= 0 || coord > 52) {
            return "?";
        } else {
            // Filled lazily, one slot per coordinate, with index coord - 1.
            if (japaneseCoordCache == null) {
                japaneseCoordCache = new String[52];
            }
            String jap = japaneseCoordCache[coord - 1];
            if (jap == null) {    //Not yet cached
                // Follows kanji numeral order, so 10 is 十, 15 is 十五, 23 is 二十三 and 40 is 四十. A
                // leading 一 is omitted for the tens, and the digit table's slot 0 is never read.
                int tensChar = coord / 10;
                int oneChar = coord - (tensChar * 10);
                StringBuilder sb = new StringBuilder();
                if (tensChar > 0) {
                    if (tensChar > 1) {
                        sb.append(KANJI_DIGITS[tensChar]);
                    }
                    sb.append(KANJI_DIGITS[10]);
                }
                if (oneChar > 0) {
                    sb.append(KANJI_DIGITS[oneChar]);
                }
                jap = sb.toString();
                japaneseCoordCache[coord - 1] = jap;
            }
            return jap;
        }
    }

    /**
     * Gets a presentational format for game over time property
     * @param time Game over time object, may be null
     * @return A text representing the given game time
     */
    public static String getGameOverTimeString(GameOverTime time) {
        if (time == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int type = time.getType();
        // Type 2 gives for example "25/10m Canadian" and type 1 "5x30s byo-yomi". Any other type
        // shows only the comment.
        if (type == 2) {
            //Canadian overtime
            sb.append(time.getRepetition());
            sb.append("/");
            sb.append(formatDuration(time.getTime()));

            //Note: this is totally language and application dependent:
            sb.append(" Canadian");
        } else if (type == 1) {
            //Byo-yomi overtime
            sb.append(time.getRepetition());
            sb.append("x");
            sb.append(formatDuration(time.getTime()));
            //Note: this is totally language and application dependent:
            sb.append(" byo-yomi");
        }
        String comment = time.getComment();
        if (comment != null && comment.length() > 0) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(comment);
        }
        return sb.toString();
    }

    /**
     * Gets a summary of game player information and game result information
     * @param game Game
     * @return string always (but may be empty)
     */
    public static String getGameSummary(Game game, boolean includeBasics) {
        return getGameSummary(game, includeBasics, true);
    }

    /**
     * Gets a presentational format for game time property
     * @param time Game time object, may be null
     * @return A text representing the given game time
     */
    public static String getGameTimeString(GameTime time) {
        if (time == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(formatDuration(time.getGameTime()));
        String comment = time.getComment();
        if (comment != null && comment.length() > 0) {
            // The comment is separated by a space only when the duration text is non-empty.
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(time.getComment());
        }
        return sb.toString();
    }

    /**
     * Returns the location as text in presentational format as characters,
     * for example B1.
     *
     * @param conf GameConf presenting board
     * @param pos Board position
     * @param refAsJapanese True if reference is presented as Japanese characters
     * @return The target as text
     */
    public static String getLocationText(GameConf conf, BoardPosition pos, boolean refAsJapanese) {
        StringBuilder sb = new StringBuilder();
        sb.append(SgfTextUtil.getXCoord2Text(refAsJapanese, conf.getXSize(),
                pos.getX()));
        sb.append(SgfTextUtil.getYCoord2Text(refAsJapanese, conf.getYSize(),
                pos.getY()));
        return sb.toString();
    }

    /**
     * Returns a short format of player color and move number for a move, usually
     * used with comments, for example B9
     *
     * @param color Color for player who made the move
     * @param number Move number
     * @return The move reference as text
     */
    public static String getMoveReference(int color, int number) {
        if (color == Constants.COLOR_BLACK) {
            return uiCallbacks.getSgfText(SGF_TXT_NRO_BLACK_SHORT, new Object[]{number});
        } else if (color == Constants.COLOR_WHITE) {
            return uiCallbacks.getSgfText(SGF_TXT_NRO_WHITE_SHORT, new Object[]{number});
        } else {
            //No color is shown
            return "<?>";
        }
    }

    /**
     * Returns a long format of move description of player color and move number for a move, usually
     * used with comments, for example Black 9
     * @param color Color for player who made the move
     * @param number Move number
     * @return Move reference as text
     */
    public static String getMoveReferenceLong(int color, int number) {
        if (color == Constants.COLOR_BLACK) {
            return uiCallbacks.getSgfText(SGF_TXT_NRO_BLACK, new Object[]{number});
        } else if (color == Constants.COLOR_WHITE) {
            return uiCallbacks.getSgfText(SGF_TXT_NRO_WHITE, new Object[]{number});
        } else {
            return "<?>";
        }
    }

    /**
     * returns a player name and rank for a player defined in white or
     * black player properties in format <name> (<rank>).
     * @param name Player name or null if none
     * @param rank Player rank or null if none
     * @return Player name and rank in format <name> (<rank>).
     */
    public static String getPlayerInfo(String name, String rank) {
        StringBuilder sb = new StringBuilder();
        // Name and rank are trimmed. A blank rank is dropped, and a rank alone gives "(3d)".
        if (name != null) {
            sb.append(name.trim());
        }
        if (rank != null) {
            rank = rank.trim();
            if (rank.length() > 0) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append("(");
                sb.append(rank);
                sb.append(")");
            }
        }
        return sb.toString();
    }

    /**
     * Returns presentational text of given property. Some properties
     * are presented in different way and/or some are not presented at all.
     * @param id ID if property
     * @param values Values map where values should be fetched, values
     * are identified by property IDs
     * @return Text to present this property
     */
    public static String getPropertyValue(String id, Map<String, String> values)  {
        // Null means the property is not presented at all.
        String value = values.get(id);
        if (value == null) {
            return null;
        }
        if (pairedProperties.containsKey(id)) {
            //This property is typically printed as pair
            String pair = pairedProperties.get(id);
            if (values.containsKey(pair)) {
                // The secondary side of a pair is hidden only when its primary is present. If the
                // primary is missing, the secondary falls through and is shown on its own.
                if (id.equals("WR") || id.equals("BR") || id.equals("OT") ||
                    id.equals("RO")) {
                    //Do not present paired properties to prevent them from showing twice.
                    //They will be shown at same time as another, parent properties.
                    return null;
                }
                String pairvalue = values.get(pair);
                if (id.equals("TM")) {
                    //Times should be combined; game times and over time in same line:
                    StringBuilder sb = new StringBuilder();
                    sb.append(getGameTimeString(new GameTime(value)));
                    sb.append(" ");
                    sb.append(getGameOverTimeString(new GameOverTime(pairvalue)));
                    // Trim drops the joining space when either time text is empty.
                    return sb.toString().trim();
                } else if (id.equals("EV")) {
                    //Event and round values should be combined:
                    return value.trim() + ", round " + pairvalue;
                } else {
                    //Just combine in same line, rank is in parentheses
                    if (pairvalue != null) {
                        pairvalue = pairvalue.trim();
                        if (pairvalue.length() > 0) {
                            return value.trim() + " (" + pairvalue + ")";
                        }
                    }
                }
            }
        }
        if (id.equals("RE")) {
            return getResultString(new GameResult(value));
        } else if (id.equals("TM")) {
            return getGameTimeString(new GameTime(value));
        } else if (id.equals("OT")) {
            return getGameOverTimeString(new GameOverTime(value));
        } else if (id.equals("HA")) {
            if (value.equals("0")) {
                    //Handicap 0 is not shown
                return null;
            }
        }
        return value;
    }

    /**
     * Returns result formatted as string. This translates the sgf syntax
     * into human readable result.
     * @param result Result object or null if not defined
     * @return The result as human readable text
     */
    public static String getResultString(GameResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int type = result.getType();
        // Type 0 has no standard result text, so only the comment is shown.
        if (type != 0) {
            String res = uiCallbacks.getSgfResultText(type);
            try {
                // A pattern that cannot take the winner and points is appended as it is.
                sb.append(MessageFormat.format(res, result.getWinner(), result.getWinPoints()));
            } catch (IllegalArgumentException e) {
                //Unable to fill in parameters, use text as is
                sb.append(res);
            }
        }
        String comment = result.getComment();
        if (comment != null && comment.length() > 0) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(result.getComment());
        }
        return sb.toString();
    }

    /**
     * Returns a short name / identifier for specified color. This text is displayed varies between
     * application and language.
     * @param color Color code (1 = black, 2 = white)
     * @return The color name or "?" if not known
     */
    public static String getShortColorName(int color) {
        if (color == Constants.COLOR_BLACK) {
            return uiCallbacks.getSgfText(SGF_TXT_COLOR_BLACK_SHORT, null);
        } else if (color == Constants.COLOR_WHITE) {
            return uiCallbacks.getSgfText(SGF_TXT_COLOR_WHITE_SHORT, null);
        } else {
            return "?";
        }
    }

    /**
     * Gets a presentational text of X reference
     * @param refAsJapanese If true, the reference should be presented as Japanese text
     * @param size board size along which the reference is shown
     * @param x reference target
     * @return the reference text
     */
    public static String getXCoord2Text(boolean refAsJapanese,
                                      int size,
                                      int x) {
        if (refAsJapanese) {
            // In Japanese style columns are Arabic numbers; otherwise they are letters.
            return getCoord2Number(x + 1);
        } else {
            return getCoord2ASCII(x + 1);
        }
    }

    public static String getYCoord2Text(boolean refAsJapanese,
                                      int size,
                                      int y) {
        int refY;
        if (refAsJapanese) {
            refY = y + 1;
            return getCoord2Japanese(refY);
    } else {

        // Non-Japanese rows count from the bottom: y=0 on a 19-line board gives 19. Japanese rows
        // count from the top in kanji.
        refY = size - y;
        return getCoord2Number(refY);
    }
    }

    /**
     * Gives title for a diagram range.
     * <p>Note, this uses the diagram title format if available and does not read the titles
     * from individual nodes.
     *
     * @see #mergeDiagramRangeTitle(Diagram, DiagramCounters)
     *
     * @param dia
     *            Diagram which given title is
     * @return Full title as string
     */
    public static String mergeDiagramRangeTitle(Diagram dia) {
        return mergeDiagramRangeTitle(dia, null);
    }

    /**
     * Return given variation number moving the values around zero as given
     * main letter for specified variation.
     * @param number Variation number (0, 1,..., {@link #VARIATION_MAX})
     * @return Variation character used, or null for main variation if no main variation character is used
     * @see #char2Variation(String)
     */
    public static String variation2Char(int number) {
        if (number == 0) {
            //Main variation -> short name
            return mainVariationOffset >= 0 ? variationChars.getPresentation(mainVariationOffset) : null;
        }
        int offset = number;
        // Variations up to the main character's position shift down by one, because the main
        // variation takes that slot. With offset 2: 1 maps to index 0, 2 to index 1, and 3 to
        // index 3. With a negative offset every number n maps to index n-1.
        if (number <= mainVariationOffset || mainVariationOffset < 0) {
            offset--;
        }
        return variationChars.getPresentation(offset);
    }

    /**
     * Returns a summary of game player information and game result information
     * @param game Game
     * @param includeBasics If true, the multiline format is used with formatted result and date
     * @param multiline If true, the format with player information is used, otherwise the format without it
     * @return string always (but may be empty)
     */
    public static String getGameSummary(Game game, boolean includeBasics, boolean multiline) {
        // Slots: 0 and 1 board size, 2 white player, 3 black player, 4 result, and 5 the date,
        // which exists only with includeBasics. Unfilled slots stay as empty strings so the
        // pattern always has its arguments.
        Object[] values = new Object[includeBasics ? 6 : 5];
        // The game must not be null.
        values[0] = game.getXSize();
        values[1] = game.getYSize();
        values[2] = "";
        values[3] = "";
        values[4] = "";
        if (includeBasics) {
            values[5] = "";
        }
        ValueInfo gv = game.getFirstGameinfo();
        if (gv != null) {
            values[2] = SgfTextUtil
                    .getPlayerInfo(gv.getWhitePlayer(),
                            gv.getWhiteRank());
            values[3] = SgfTextUtil
                    .getPlayerInfo(gv.getBlackPlayer(),
                            gv.getBlackRank());
            GameResult res = gv.getResult();
            if (res != null) {
                // Without basics, the result is shown in its raw form rather than the readable
                // text.
                values[4] = includeBasics ? SgfTextUtil
                        .getResultString(res) : res.toString();
            }
            if (includeBasics) {
                GameDate d = gv.getDate();
                if (d != null) {
                    values[5] = d.getDatesString();
                }
            }
        }
        int type;
        // Multiline selects the formats with player information. includeBasics selects the
        // multiline variant of each.
        if (multiline) {
            type = includeBasics ? SgfTextUtil.SGF_TXT_GAMEINFO_MULTILINE
                    : SgfTextUtil.SGF_TXT_GAMEINFO_LINE;
        } else {
            type = includeBasics ? SgfTextUtil.SGF_TXT_GAMEINFO_NOPLAYER_MULTILINE
                    : SgfTextUtil.SGF_TXT_GAMEINFO_NOPLAYER_LINE;
        }
        return uiCallbacks
                .getSgfText(type, values);
    }

    /**
     * Gives title for a diagram range.
     * <p>Note, this uses the diagram title format if available and does not read the titles
     * from individual nodes.
     *
     * @param dia
     *            Diagram which given title is
     * @param counters Counters
     * @return
     *            Full title as string
     */
    public static String mergeDiagramRangeTitle(Diagram dia, DiagramCounters counters) {
        String title = "";
        // When titles are off, the result is either empty or the move range alone.
        if (dia.getElements().isTitle()) {
            title = dia.getDiagramTitle();
            if (title == null) {
                title = "";
            } else {
                title = title.trim();
            }
            GameConf gc = dia.getGameConf();
            Node n = dia.getFigureNode();
            Game game = gc instanceof Game ? (Game) gc : null;
            // Titles are filled without counters, so counter starts and game or file numbers come
            // out as zero-based defaults.
            title = formatTitle(game, n, title, null);
        }

        // The range is appended as "Title (51-100)", or just "(51-100)" when there is no title.
        if (dia.isMoveNumberSet() && dia.getElements().isAddMoveRange()) {
            StringBuilder sb = new StringBuilder();
            if (title != null && title.length() > 0) {
                sb.append(title).append(" ");
            }
            sb.append("(").append(dia.getFirstMoveNumber()).append("-").append(
                    dia.getLastMoveNumber()).append(")");
            return sb.toString();
        }
        return title;
    }

    /**
     * Gets a presentational format for an evaluation annotation
     *
     * @param evaluation    Evaluation value
     * @return A text representing the specified evaluation
     */
    public static String getAnnotationText(int evaluation) {
        return uiCallbacks.getSgfAnnotationText(evaluation);
    }

    /**
     * Converts a number from 1-52 to board coordinate as ABC...JKL...XYZabc..jkl..xyz12
     *
     * @param coord Board coordinate
     * @return Character as string
     */
    public static String getCoord2ASCII(int coord) {
        if ((coord - 1 < 0)
                || (coord - 1 >= 52)) {
            return "?";
        } else {
            return "ABCDEFGHJKLMNOPQRSTUVWXYZabcdefghjklmnopqrstuvwxyz12".substring(coord - 1, coord);
        }
    }

    /**
     * Returns a presentational format as a number for specified coordinate
     * @param coord Coordinate (1-52+)
     * @return Number as string
     */
    public static String getCoord2Number(int coord) {
        return String.valueOf(coord);
    }

    /**
     * Returns a presentational format as a text of given exception
     * @param type Exception type
     * @param objects Exception parameters
     * @return The exception text
     */
    public static String getExceptionFormat(int type, Object[] objects) {
        return uiCallbacks.getSgfExceptionText(type, objects);
    }

    /**
     * Returns a name for given group id.
     * @param groupId group id bit flags
     * @return Name of the group
     */
    public static String getGroupName(int groupId) {
        // Bits are tested in a fixed priority, so a value with several bits set gets the first
        // matching name.
        if ((groupId & 8) != 0) {
            return "Root";
        } else if ((groupId & 0x10) != 0) {
            return "Game info";
        } else if  ((groupId & 2) != 0) {
            return "Setup";
        } else if ((groupId & 4) != 0) {
            return "Move";
        } else {
            return null;
        }
    }

    /**
     * Gets a presentational format for a given sgf property id.
     * @param id Property id
     * @return Property label or same as id if renaming is not available
     */
    public static String getPropertyLabel(String id) {
        String label = uiCallbacks.getSgfPropertyName(id);
        return label != null ? label : id;
    }

    /**
     * Setup main variation character.
     *
     * @param character The main variation character
     * @see #char2Variation(String)
     * @see #variation2Char(int)
     */
    public static void setMainVariationChar(char character) {
        // Offset is relative to 'A', so 'A' gives 0 and 'C' gives 2. A character before 'A' makes
        // it negative, which means no main variation character.
        mainVariationOffset = character - 'A';
    }
}
