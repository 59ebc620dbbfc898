/*
 * Wraps the first game of an SGF file as one session against the engine. It stores the engine
 * color, level, game id and rules in the root gameinfo. It also keeps turn state in fields: next
 * color, trailing passes, last move and move count. Constructors and load go through setSgfFile
 * and setGame, which reread the engine color and atarigo rules. load then restores level and id
 * and calls refreshState, which rebuilds turn state by scanning the main line. playMove updates
 * that state step by step and appends the move through the game's background editor.
 */
package net.alromex.engine.levels;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.Variation;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.property.GameDate;
import net.alromex.sgf.property.GameResult;
import net.alromex.sgf.property.GameRule;
import net.alromex.sgf.property.ValueInfo;
import net.alromex.sgf.property.ValueMove;
import net.alromex.sgf.property.ValueSetup;
import net.alromex.sgf.property.ValueTextBase;
import net.alromex.sgf.view.GameCursor;

public class GameSession {

    private static final Logger logger = Logger.getLogger(GameSession.class.getName());
    /**
     * This is written to gameinfo under GWRIGI when set, and it stays null for a loaded game
     * without that value.
     */
    private UUID id;

    private LevelKey level;


    /**
     * Every state-changing call sets this through markModified, and nothing in this class clears
     * it.
     */
    private boolean modified;
    private SGFFile sgfFile;
    private Game game;

    private int boardSize;

    /**
     * These come from the loaded rules in applyRules or from a rule passed to writeGameInfo, and
     * startNewGame also sets atariCapture directly.
     */
    private boolean atarigo;
    private int atariCapture;

    private boolean readOnly;

    /**
     * The color of the engine player.
     */
    private int playerColor;
    /**
     * Once a nonzero player color is set, this is its alternate color. It stays 0 while no engine
     * color is known, and the three-argument constructor tests for that.
     */
    private int opponentColor;

    /**
     * Game version, counting the moves played.
     */
    private int moveCount;
    /**
     * This counts consecutive passes at the end of the main line, and any non-pass move resets it
     * to 0.
     */
    private int passCount;

    /**
     * Last move played.
     */
    private BoardMove lastMove;

    /**
     * Color of the next move.
     */
    private int nextColor = 1;

    /**
     * The cursor is created on the first setGame and then pointed at each new game.
     */
    private GameCursor cursor;

    /**
     * This is cleared whenever moves are added or turn state is rebuilt.
     */
    private List<BoardPosition> cachedPositions = null;

    private final ArrayList<BoardPosition> pendingPositions = new ArrayList<>();

    private final ArrayList<BoardPosition> capturedPositions = new ArrayList<>();

    /**
     * With no SGF file the game stays null, so no gameinfo is written here.
     */
    public GameSession(LevelId level, int playerColor) {
        this(level, null, playerColor);
    }

    public GameSession(SGFFile sgfFile) {
        // Create a session from an existing game.
        load(sgfFile);
    }

    /**
     * setSgfFile runs before the color check so that an engine color recorded in the file wins
     * over the argument. Gameinfo is written last, so it holds the final color and level.
     */
    public GameSession(LevelId level, SGFFile sgfFile, int playerColor) {
        if (level != null) {
            setLevel(level.toLevelKey());
        }
        if (sgfFile != null) {
            setSgfFile(sgfFile);
        }
        // The opponent color is 0 only when the file has neither a usable GWRIEC value nor a
        // player name marking the engine.
        if (level != null && getOpponentColor() == 0) {
            setPlayerColor(playerColor);
        }
        if (sgfFile != null) {
            // Null name, AI tag and rule leave those entries untouched, but the date, level and
            // version are always rewritten.
            writeGameInfo(null, null, null);
        }
    }

    private void setLevel(LevelKey level) {
        this.level = level;
    }

    /**
     * Walks the main line backwards and skips nodes without a real move. The first move found
     * becomes lastMove and flips nextColor, then trailing passes are counted until a non-pass
     * move. Example: ending B D4, W pass, B pass gives lastMove B pass, nextColor white and
     * passCount 2. With no moves, nextColor keeps its previous value.
     */
    private void findLastMove() {
        lastMove = null;
        passCount = 0;
        Variation variation = game.getRoot();
        for (int i = variation.getChildCount() - 1; i >= 0; i--) {
            Node node = variation.getNodeAt(i);
            ValueMove move = node.getValueMove();
            if (move == null) {
                continue;
            }
            BoardMove bMove = move.getMove();
            if (bMove == null) {
                continue;
            }
            if (lastMove == null) {
                lastMove = bMove;
                nextColor = SGFUtil.getAlternateColor(lastMove.getColor());
            }
            if (lastMove != null) {
                // Count the trailing passes.
                if (bMove.getPosition().isPass()) {
                    passCount++;
                } else {
                    break;
                }
            }
        }
    }

    /**
     * The GWRIEC value wins if present: "b" gives 1 and "w" gives 2, with case ignored. Otherwise
     * player names starting with the fixed engine name are checked, black first. The result is 0
     * when nothing matches or there is no gameinfo.
     */
    public static int getEngineColor(Game game) {
        ValueInfo gameinfo = game.getFirstGameinfo();
        if (gameinfo != null) {
            String engineColor = gameinfo.getTextValues().get("GWRIEC");
            if (engineColor != null) {
                if (engineColor.equalsIgnoreCase("b")) {
                    return 1;
                }
                if (engineColor.equalsIgnoreCase("w")) {
                    return 2;
                }

            }
            // Try find name Hactar
            if (gameinfo.getBlackPlayer().toLowerCase().startsWith("hactar")) {
                return 1;
            }
            if (gameinfo.getWhitePlayer().toLowerCase().startsWith("hactar")) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * This only switches atarigo on, so non-atarigo rules leave the earlier atarigo and
     * atariCapture values untouched.
     */
    private void applyRules() {
        GameRule appliedRule = getRules(game);
        if (appliedRule != null && appliedRule.isAtarigo()) {
            atarigo = true;
            atariCapture = appliedRule.getAtarigoCapture();
        }
    }

    /**
     * UUID.fromString throws IllegalArgumentException when the stored text is not a valid UUID.
     */
    public static UUID getGameId(Game game) {
        String uid = getTextValue(game, "GWRIGI");
        if (uid != null) {
            return UUID.fromString(uid);
        }
        return null;
    }

    public static LevelKey getLevelId(Game game) {
        String levelId = getTextValue(game, "GWRIEL");
        if (levelId != null) {
            return new LevelKey(levelId);
        }
        return null;
    }


    /**
     * The stored version is the move count written by writeGameInfo and playMove.
     */
    public static int getGameVersion(Game game) {
        ValueInfo gameinfo = game.getFirstGameinfo();
        if (gameinfo != null) {
            return gameinfo.getGameVersion();
        }
        return 0;
    }

    private static String getTextValue(Game game, String key) {
        ValueTextBase gameinfo = game.getFirstGameinfo();
        if (gameinfo == null) {
            return null;
        }
        return gameinfo.getTextValues().get(key);
    }

    public static GameRule getRules(Game game) {
        ValueInfo gameinfo = game.getFirstGameinfo();
        if (gameinfo != null) {
            return gameinfo.getRules();
        }
        return null;
    }

    /**
     * Write players, engine color, level, game id, rules and game version
     * into the gameinfo of the root node.
     */
    private void writeGameInfo(String playerName, String ai, GameRule rule) {
        Node gameinfoNode = getGame().getRootNode();
        GameEditor editor = getGame().getBackgroundEditor();
        try {
            // The edit on the root node is committed in the finally block even if building the
            // gameinfo throws.
            editor.editPropertyEditStart(gameinfoNode);
            ValueInfo gameinfo = gameinfoNode.getValueInfo();
            // A root without gameinfo gets a new one, which editProperty below attaches.
            if (gameinfo == null) {
                gameinfo = new ValueInfo();
            }
            int engineColor = getPlayerColor();

            // The engine's side gets the fixed engine name and the other side gets the human name
            // when one is given. With engine color 0, neither name nor GWRIEC is written.
            if (engineColor == 2) {
                gameinfo.setWhitePlayer("Hactar");
                if (playerName != null) {
                    gameinfo.setBlackPlayer(playerName);
                }
                gameinfo.getTextValues().put("GWRIEC", "w");
            } else if (engineColor == 1) {
                if (playerName != null) {
                    gameinfo.setWhitePlayer(playerName);
                }
                gameinfo.setBlackPlayer("Hactar");
                gameinfo.getTextValues().put("GWRIEC", "b");
            }
            // The date is reset to now on every write, including when the constructor wraps an
            // existing file.
            gameinfo.setDate(new GameDate(new Date()));
            gameinfo.getTextValues().put("GWRIEL", level.toString());
            if (id != null) {
                gameinfo.getTextValues().put("GWRIGI", id.toString());
            }
            if (ai != null) {
                gameinfo.getTextValues().put("GWRICI", ai);
            }
            // A supplied rule also sets this session's atarigo fields, so they match what is
            // stored.
            if (rule != null) {
                atarigo = rule.isAtarigo();
                atariCapture = rule.getAtarigoCapture();
                gameinfo.setRules(rule);
            }
            gameinfo.setGameVersion(moveCount);

            editor.editProperty(gameinfoNode, gameinfo);
        } finally {
            editor.commit();
        }

    }

    /**
     * setSgfFile must come first because the level, id and color lookups read the game it sets.
     * refreshState runs last to rebuild turn state from the moves.
     */
    public void load(SGFFile gameSgfFile) {
        setSgfFile(gameSgfFile);
        setLevel(getLevelId(game));
        id = getGameId(game);
        updateEngineColor();
        refreshState();
    }

    /**
     * Rebuilds turn state in layers: a handicap above 1 makes white start, and setup stones before
     * the first move can override that. findLastMove then overrides nextColor if a real move
     * exists. moveCount ends as the larger of the stored version and the last move's number.
     */
    public void refreshState() {
        passCount = 0;
        lastMove = null;
        cachedPositions = null;
        nextColor = 1;
        if (getHandicap() > 1) {
            nextColor = 2;
        }

        // Detect next color from the setup stones before the first move.
        moveCount = getGameVersion(game);
        Variation variation = game.getRoot();
        for (int i = 0; i < variation.getChildCount(); i++) {
            Node node = variation.getNodeAt(i);
            ValueSetup setup = node.getValueSetup();
            // For example, a setup node with only black stones gives nextColor 2, while any white
            // stone among them gives 1. A later setup node before the first move overrides an
            // earlier one.
            if (setup != null && setup.getMove().size() > 0) {
                // White moves next unless white stones were set up.
                nextColor = 2;
                for (BoardSetup psetup : setup.getMove()) {
                    if (psetup.getColor() == 2) {
                        nextColor = 1;
                        break;
                    }
                }
            }
            ValueMove move = node.getValueMove();
            // The scan stops at the first move node, so setup stones placed after play begins do
            // not affect the starting color.
            if (move != null) {
                break;
            }
        }
        findLastMove();
        if (lastMove != null && (lastMove.getCachedNumber() > moveCount)) {
            moveCount = lastMove.getCachedNumber();
        }
    }

    /**
     * Zero is ignored, so a lookup that finds no engine color never clears a known one. Any other
     * value also resets the opponent to the alternate color.
     */
    public void setPlayerColor(int playerColor) {
        if (playerColor == 0) {
            // No color given; keep the current one.
            return;
        }
        markModified();
        this.playerColor = playerColor;
        this.opponentColor = SGFUtil.getAlternateColor(this.playerColor);
    }

    public void setSgfFile(SGFFile sgfFile) {
        this.sgfFile = sgfFile;
        // Only the first game is used.
        if (sgfFile == null) {
            setGame(null);
        } else {
            setGame(sgfFile.getGame(0));
        }
    }

    /**
     * With a null game, only the cursor and the modified flag change, and the engine color and
     * rules keep their previous values.
     */
    public void setGame(Game game) {
        if (cursor == null) {
            cursor = new GameCursor();
        }
        this.game = game;
        if (game != null) {
            updateEngineColor();
            applyRules();
        }
        markModified();
        cursor.setGame(this.game);
    }

    /**
     * Turn state is updated before the tree edit. moveCount is first raised to the previous last
     * move's number, read before lastMove is replaced, so it never lags the tree. Example:
     * moveCount 5 with the last move numbered 7 becomes 8.
     */
    public int playMove(BoardMove move) {
        markModified();
        cachedPositions = null;
        if (move.getPosition().isPass()) {
            passCount = getPassCount() + 1;
        } else {
            passCount = 0;
        }
        nextColor = SGFUtil.getAlternateColor(move.getColor());
        if (moveCount < getLastMoveNumber()) {
            moveCount = getLastMoveNumber();
        }
        moveCount++;

        GameEditor editor = game.getBackgroundEditor();
        try {
            this.lastMove = move;
            ValueMove smove = new ValueMove();
            smove.setMove(move);
            // The move is appended after the last node of the main line.
            editor.editAddMove(game.getRoot().getLastNode(), smove);

            // We have to update gameinfo after move.
            ValueInfo gameinfo = game.getFirstGameinfo();
            // This keeps the stored game version equal to moveCount.
            if (gameinfo != null) {
                editor.editPropertyEditStart(gameinfo.getNode());
                gameinfo.setGameVersion(moveCount);
            }
        } finally {
            editor.commit();
        }

        // The returned value is the number cached on the move, not moveCount.
        return move.getCachedNumber();
    }

    /**
     * @return True if the game ended with two passes, has no gameinfo or has a result.
     */
    public boolean isEmpty() {
        // Scans from the end of the main line. Two trailing passes return true at once, while a
        // non-pass move or a node with setup stones ends the scan. The local passCount leaves the
        // field untouched. Example: a line ending W pass, B pass returns true.
        Variation variation = game.getRoot();
        int passCount = 0;
        for (int i = variation.getChildCount() - 1; i > 0; i--) {
            Node node = variation.getNodeAt(i);
            ValueMove moves = node.getValueMove();
            if (moves != null && moves.getMove() != null) {
                BoardMove move = moves.getMove();
                if (move.getPosition().isPass()) {
                    passCount++;
                    if (passCount > 1) {
                        return true;
                    }
                } else {
                    break;
                }
            }
            ValueSetup setup = node.getValueSetup();
            if (setup != null && setup.getMove() != null && setup.getMove().size() > 0) {
                break;
            }
        }

        ValueInfo info = game.getFirstGameinfo();
        if (info == null) {
            return true;
        }
        return hasResult();
    }

    /**
     * Turn state is reset and a square game is created before setGame. setGame reads the engine
     * color from the new game, and a result of 0 keeps the color set just above. writeGameInfo
     * then stores the new id and an atarigo rule built from capture.
     */
    public void startNewGame(String playerName, int playerColor, int boardSize, int capture) {
        id = UUID.randomUUID();
        this.setPlayerColor(playerColor);
        this.boardSize = boardSize;
        this.atariCapture = capture;
        moveCount = 0;
        passCount = 0;
        lastMove = null;
        nextColor = 1;
        cachedPositions = null;
        Game newGame = new Game(this.boardSize, this.boardSize);
        setGame(newGame);
        writeGameInfo(playerName, null, GameRule.createAtarigo(this.atariCapture));
    }

    /**
     * Missing or empty handicap text counts as 0, while non-numeric text makes Integer.parseInt
     * throw NumberFormatException.
     */
    public int getHandicap() {
        ValueInfo gameinfo = game.getFirstGameinfo();
        if (gameinfo == null) {
            return 0;
        }
        String hcapStr = gameinfo.getHandicapRaw();
        if (hcapStr == null || hcapStr.length() == 0) {
            return 0;
        }
        return Integer.parseInt(hcapStr);
    }

    public GameResult getResult() {
        ValueInfo info = game.getFirstGameinfoNode().getValueInfo();
        return info.getResult();
    }

    /**
     * @return True if the game has a result (game over)
     */
    public boolean hasResult() {
        GameResult result = getResult();
        return result != null && result.hasResult();
    }

    private void updateEngineColor() {
        setPlayerColor(getEngineColor(game));
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    protected void markModified() {
        modified = true;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public int getAtariCapture() {
        return atariCapture;
    }

    public int getPlayerColor() {
        return playerColor;
    }

    public Game getGame() {
        return game;
    }

    public UUID getId() {
        return id;
    }

    public int getOpponentColor() {
        return opponentColor;
    }

    public BoardMove getLastMove() {
        return lastMove;
    }

    /**
     * This returns 0 before any move, and playMove relies on that when raising moveCount.
     */
    public int getLastMoveNumber() {
        if (lastMove != null) {
            return lastMove.getCachedNumber();
        }
        return 0;
    }

    public int getLevelNumber() {
        return level.getNumber();
    }


    public LevelKey getLevel() {
        return level;
    }

    public int getNextColor() {
        return nextColor;
    }

    public int getPassCount() {
        return passCount;
    }
}
