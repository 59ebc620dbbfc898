/*
 * Builds KataGo analysis requests from a GoBoard2 game and carries them as a Lombok-built data
 * object. createSearchRequest starts from createBuilder, which sets id, size, rules and komi, then
 * calls createBoardPosition to turn the board's moves into setup stones and played moves. Colors
 * travel as 1 or 2 internally and as "B" or "W" in the request, converted by makeColor and
 * parseColor. Points travel as upper-case GTP text through makePos and parsePos, and the nested
 * MoveList and PositionList hold those strings.
 */
package net.alromex.protocols.json.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import go.board.GoBoard2;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import net.alromex.protocols.json.jsonFrame;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.GameConf;
import net.alromex.sgf.SGFUtil;

// Katago analysis request
@Builder(toBuilder = true, setterPrefix = "with")
@ToString()
@EqualsAndHashCode
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class KatagoRequest implements jsonFrame
{
  /**
   * String keys whose values equal their names, suited to the string-keyed overrideSettings map.
   */
  public static final String avoidRepeatedPatternUtility = "avoidRepeatedPatternUtility";
  public static final String dynamicScoreUtilityFactor = "dynamicScoreUtilityFactor";
  public static final String maxTime = "maxTime";
  public static final String playoutDoublingAdvantage = "playoutDoublingAdvantage";
  public static final String rootEndingBonusPoints = "rootEndingBonusPoints";
  public static final String staticScoreUtilityFactor = "staticScoreUtilityFactor";
  public static final String wideRootNoise = "wideRootNoise";

  /**
   * Moves before the board's start move become initialStones and the rest become moves, each
   * tagged with the color from GoBoard2.colorWeight for its index.
   */
  public static void createBoardPosition(KatagoRequestBuilder builder, GoBoard2 board)
  {
    int moveNumber = board.getStartMove();
    // initial stones
    if (moveNumber > 0)
    {
      MoveList ml = new KatagoRequest.MoveList();
      for (int i = 0; i < moveNumber; i++)
      {
        BoardPosition pos = board.getPointAtMove(i);
        // Setup entries that are not board points are dropped, while the later move loop adds
        // every position without this check.
        if (pos.isBoard())
        {
          ml.addMove(board, GoBoard2.colorWeight(i), pos);
        }
      }
      builder.withInitialStones(ml);
    }

    // remainder of moves
    MoveList ml = new MoveList();
    for (int i = moveNumber; i < board.moveCount; i++)
    {
      BoardPosition pos = board.getPointAtMove(i);
      ml.addMove(board, GoBoard2.colorWeight(i), pos);
    }
    builder.withMoves(ml);
    // An empty game gets "B" to move; callers may overwrite this afterwards.
    if (board.moveCount == 0) {
      builder.withInitialPlayer("B");
    }
  }

  /**
   * Komi is half the board's move limit, so a limit of 13 gives 6.5; rules are lower-cased.
   */
  static KatagoRequestBuilder createBuilder(String id, GoBoard2 board)
  {
    return KatagoRequest.builder().withId(id).
            withBoardXSize(board.getXSize()).withBoardYSize(board.getYSize()).
            withRules(board.getRules().getName().toLowerCase()).
            withKomi((float) board.getMoveLimit() / 2.0F);
  }

  /**
   * Walks the whole grid row by row and keeps each point absent from positions, so a 2x2 board
   * with one listed point yields three entries. Membership uses the collection's contains and thus
   * BoardPosition equality.
   */
  public static PositionList createInvPositionList(GameConf conf, Collection<BoardPosition> positions)
  {
    PositionList p = new PositionList();
    for (int y = 0; y < conf.getYSize(); y++)
    {
      for (int x = 0; x < conf.getXSize(); x++)
      {
        BoardPosition pos = BoardPosition.getPosition(x, y);
        if (!positions.contains(pos))
        {
          p.addPosition(conf, pos);
        }
      }
    }
    return p;
  }

  /**
   * Keeps the collection's iteration order and any duplicates.
   */
  public static PositionList createPositionList(GameConf conf, Collection<BoardPosition> positions)
  {
    PositionList p = new PositionList();
    for (BoardPosition pos : positions)
    {
      p.addPosition(conf, pos);
    }
    return p;
  }

  /**
   * Analyzes only the current move number and replaces any initial player with the board's next
   * color.
   */
  public static KatagoRequestBuilder createSearchRequest(GoBoard2 board, int maxVisits)
  {
    KatagoRequestBuilder builder = createSearchRequest(board, Collections.singletonList(board.getMoveNumber()),
            maxVisits);
    builder.withInitialPlayer(Character.toString(SGFUtil.getColor2SGF(board.getNextColor())));
    return builder;
  }

  /**
   * Case-insensitive inverse of makeColor; anything but B or W throws.
   */
  public static int parseColor(String color)
  {
    if (color.equalsIgnoreCase("B"))
    {
      return 1;
    }
    else if (color.equalsIgnoreCase("W"))
    {
      return 2;
    }
    else
    {
      throw new RuntimeException("Invalid color in request " + color);
    }
  }

  /**
   * Each call gets a fresh random UUID as its id, and ownership output is always requested.
   */
  public static KatagoRequestBuilder createSearchRequest(GoBoard2 board, List<Integer> turns, int maxVisits)
  {
    KatagoRequestBuilder builder = createBuilder(UUID.randomUUID().toString(), board);
    createBoardPosition(builder, board);
    builder.withAnalyzeTurns(turns);
    builder.withMaxVisits(maxVisits);
    builder.withIncludeOwnership(true);
    return builder;
  }

  /**
   * Only 1 and 2 are valid; any other value throws.
   */
  public static String makeColor(int color)
  {
    if (color == 1)
    {
      return "B";
    }
    else if (color == 2)
    {
      return "W";
    }
    else
    {
      throw new RuntimeException("Invalid color number  " + color);
    }
  }

  /**
   * Upper-cases the GTP text, so parsePos must accept that form.
   */
  public static String makePos(GameConf conf, BoardPosition pos)
  {
    return pos.toGtpPos(conf).toUpperCase();
  }

  public static BoardPosition parsePos(GameConf conf, String pos)
  {
    return BoardPosition.getGtpPosition(conf, pos);
  }

  /**
   * Fields that are options use boxed types, so they stay null until a builder or setter gives
   * them a value.
   */
  private String id;

  private String action;

  private String terminateId;

  private String rules;

  private float komi;

  private int boardXSize;
  private int boardYSize;

  private MoveList initialStones;
  private String initialPlayer;
  private MoveList moves;
  private List<Integer> analyzeTurns;

  private Integer maxVisits;

  private Integer priority;
  private List<Integer> priorities;
  private Float rootPolicyTemperature;
  private Float rootFpuReductionMax;

  private List<Object> avoidMoves;
  private List<Object> allowMoves;

  private Map<String, Object> overrideSettings;

  private Boolean includeOwnership;
  private Boolean includeOwnershipStdev;
  private Boolean includeMovesOwnership;
  private Boolean includeMovesOwnershipStdev;
  private Boolean includePolicy;
  private Boolean includePVVisits;

  private Float reportDuringSearchEvery;

  private GameExtraInfo gameExtra;

  /**
   * Throws when initialPlayer is not B or W, and on null as well, since equalsIgnoreCase is called
   * on it.
   */
  public int getInitialColor()
  {
    return parseColor(getInitialPlayer());
  }

  @Override
  public String toString()
  {
    // Lists every field in declaration order through its getter.
    return "KatagoRequest(id=" + this.getId() + ", action=" + this.getAction() + ", terminateId=" + this.getTerminateId() + ", rules=" + this.getRules() + ", komi=" + this.getKomi() + ", boardXSize=" + this.getBoardXSize() + ", boardYSize=" + this.getBoardYSize() + ", initialStones=" + this.getInitialStones() + ", initialPlayer=" + this.getInitialPlayer() + ", moves=" + this.getMoves() + ", analyzeTurns=" + this.getAnalyzeTurns() + ", maxVisits=" + this.getMaxVisits() + ", priority=" + this.getPriority() + ", priorities=" + this.getPriorities() + ", rootPolicyTemperature=" + this.getRootPolicyTemperature() + ", rootFpuReductionMax=" + this.getRootFpuReductionMax() + ", avoidMoves=" + this.getAvoidMoves() + ", allowMoves=" + this.getAllowMoves() + ", overrideSettings=" + this.getOverrideSettings() + ", includeOwnership=" + this.getIncludeOwnership() + ", includeOwnershipStdev=" + this.getIncludeOwnershipStdev() + ", includeMovesOwnership=" + this.getIncludeMovesOwnership() + ", includeMovesOwnershipStdev=" + this.getIncludeMovesOwnershipStdev() + ", includePolicy=" + this.getIncludePolicy() + ", includePVVisits=" + this.getIncludePVVisits() + ", reportDuringSearchEvery=" + this.getReportDuringSearchEvery() + ", gameExtra=" + this.getGameExtra() + ")";
  }

  /**
   * Each entry is a two-element array: color letter first, then the GTP point.
   */
  public static class MoveList extends ArrayList<String[]>
  {
    public void addMove(GameConf conf, int color, BoardPosition pos)
    {
      add(new String[]{KatagoRequest.makeColor(color), KatagoRequest.makePos(conf, pos)});
    }
  }

  /**
   * Holds GTP point strings in the order they are added.
   */
  public static class PositionList extends ArrayList<String>
  {
    public void addPosition(GameConf conf, BoardPosition pos)
    {
      add(KatagoRequest.makePos(conf, pos));
    }
  }
}
