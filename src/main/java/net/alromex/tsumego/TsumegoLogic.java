/*
 * Chooses and builds the tsumego variant for a game, reading the problem kind from a given node
 * or, failing that, from the root variation's nodes. It declares the operations every variant
 * implements and saves and restores TsumegoState as JSON. It also holds the shared enums and the
 * ProblemDef value. create assigns the text resolver, definition, type and root on the new object
 * before returning it.
 */
package net.alromex.tsumego;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.Variation;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.property.ValueComment;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.GameCursor;
import net.alromex.util.GsonHelpers;
import net.alromex.util.NoObfuscation;

/**
 * Base for the kinds of tsumego problems: classical, guess order,
 * select correct variation.
 * <p>
 * The kind is read from the tsumego definition or comment of the problem node.
 *
 */
public abstract class TsumegoLogic {

	/**
	 * Assigned by create; problemType mirrors the type of problemDef.
	 */
	protected ProblemDef problemDef;
	protected ProblemType problemType;
	
	/**
	 * Requires the whole source to be $GOP followed by one brace-delimited block running to the
	 * end; group 1 is that block.
	 */
	static Pattern gopPattern = Pattern.compile("^\\$GOP(\\{.*\\})$");
	
	/**
	 * Passed to create and stored as the handler of the built problem.
	 */
	public static interface TextResolver {
		String resolve(String key);
	}

	/**
	 * The node's definition is used unless its type is missing or UNKNOWN; in that case
	 * findDefault decides. A null root_node2 lets the problem pick its root through initRoot;
	 * otherwise that node becomes the solution root.
	 */
	public static TsumegoLogic create(TextResolver textResolver, Game game, Node root_node2) {
		ProblemDef def = null;
		if (root_node2 != null)
			def = readProblemDef(root_node2);
		if (def == null || def.getType() == null || def.getType() == ProblemType.UNKNOWN)
			def = findDefault(game);
		if (def == null)
			throw new RuntimeException("Cannot create tsumego logic");

		TsumegoLogicBase problem;
		switch (def.getType()) {
		// UNKNOWN follows the classical path.
		case UNKNOWN:
		case TSUMEGO_CLASSICAL:
			problem = new TraditionalTsumego(game);
			break;
		case SHOW_ORDER:
			problem = new GuessOrderTsumego(game);
			break;
		case SELECT_CORRECT:
			problem = new SelectCorrectTsumego(game);
			break;
		default:
			throw new RuntimeException("Unknown tsumego type");
		}

		// These are assigned after construction, so the subclass constructors run without them.
		problem.handler = textResolver;
		problem.problemDef = def;
		problem.problemType = def.getType();
		if (root_node2 == null)
			problem.initRoot();
		else
			problem.setSolutionRoot(root_node2);
		return problem;
	}
	
	/**
	 * Scans the root variation and returns the first definition with a known type; when there is
	 * none, classical is assumed.
	 */
	static ProblemDef findDefault(Game game) {
		Variation variation = game.getRoot();
		for (int i = 0; i < variation.getChildCount(); i++) {
			Node node = variation.getNodeAt(i);
			ProblemDef def = readProblemDef(node);
			if (def.getType() != null && def.getType() != ProblemType.UNKNOWN) {
				return def;
			}
		}
		return new ProblemDef(ProblemType.TSUMEGO_CLASSICAL);
	}

	/**
	 * Sources are tried in order: the tsumego definition of the comment value, then the plain
	 * comment. If both are missing or empty, the result is UNKNOWN.
	 */
	static ProblemDef readProblemDef(Node node) {
		String source = null;
		ValueComment valueComment = node.getValueComment();
		if (valueComment != null)
			source = valueComment.getTsumegoDef();
		if (source == null || source.length() == 0)
			source = node.getComment();
		if (source == null || source.length() == 0)
			return new ProblemDef(ProblemType.UNKNOWN);

		Matcher matcher = gopPattern.matcher(source);
		// Only the $GOP form is parsed as JSON, and only its type is kept. For example,
		// $GOP{"type":"SELECT_CORRECT"} yields SELECT_CORRECT by Gson's enum-name mapping. A null
		// decode falls through to the plain-word reading.
		if (matcher.lookingAt()) {
			ProblemDef gop = GsonHelpers.fromJson(matcher.group(1), ProblemDef.class);
			if (gop != null) {
				return new ProblemDef(gop.getType());
			}
		}
		
		// plain comment: the type is given by the first word
		source = source.trim();
		// fragments[0] is the first space-separated word of the trimmed source.
		String[] fragments = source.split(" ");
		if (fragments.length > 0) {
			return new ProblemDef(parseType(fragments[0]));
		} else {
			return new ProblemDef(ProblemType.UNKNOWN);
		}
	}
	
	/**
	 * Uses a substring test, so any word containing the key counts. GUESS_ORDER maps to SHOW_ORDER
	 * and is checked first; anything else is UNKNOWN.
	 */
	static ProblemType parseType(String source) {
		if (source != null && source.contains("GUESS_ORDER"))
			return ProblemType.SHOW_ORDER;
		if (source != null && source.contains("SELECT_CORRECT"))
			return ProblemType.SELECT_CORRECT;
		return ProblemType.UNKNOWN;
	}
	
	public abstract String localize(String code);
	
	public abstract boolean isAwaitingMove(TsumegoState state);
	public abstract boolean handleWrongMove(TsumegoState state, boolean hideMessages);
	public abstract boolean isBrowseAllowed(BrowseMode mode);
	public abstract boolean isShowingSolution(TsumegoState state);
	public abstract boolean isRefuted(TsumegoState state);
	public abstract boolean isSolved(TsumegoState state);
	public abstract boolean isFinished(TsumegoState state);
	public abstract boolean isOngoing(TsumegoState state);
	public abstract boolean handleCorrectMove(TsumegoState state, boolean hideComment);
	public abstract PlayState getPlayState(TsumegoState state);
	public abstract int getMoveCount();
	public abstract Diagram getDiagram();
	public abstract Game getGame();
	public abstract Node getProblemNode();
	public abstract BoardArea getBoardArea();
	public abstract String getHint(TsumegoState state);
	public abstract Map<BoardPosition, Integer> getMarkings(TsumegoState state);
	public abstract TsumegoBranch findResponse(TsumegoState state, BoardPosition coord);
	public abstract TsumegoState createState(GameCursor cursor);
	public abstract void resetState(TsumegoState gameState);

	/**
	 * Decodes a stored JSON state and rebuilds its node stack against the cursor's game. A null
	 * input or a null decode starts a fresh state through createState instead.
	 */
	public TsumegoState restoreState(GameCursor cursor, String storedState) {
		if (storedState != null) {
			TsumegoState state = GsonHelpers.fromJson(storedState, TsumegoState.class);
			if (state != null) {
				state.unpackStack(cursor);
				return state;
			}
		}
		return createState(cursor);
	}

	/**
	 * packStack must run first, because the live node stack is transient and only its int
	 * locations are written.
	 */
	public String saveState(TsumegoState state) {
		state.packStack();
		return GsonHelpers.toJson(state);
	}

	/**
	 * Both setup methods delegate to TsumegoLogicBase; the limited form also passes rank.
	 */
	public static void setupGame(Game game, boolean first, boolean rotate,
			boolean mirror) {
		TsumegoLogicBase.applyRandomTransform(game, first, rotate, mirror);
	}

	public static void setupGameLimited(Game game, boolean first, boolean rotate,
			boolean mirror, int rank) {
		TsumegoLogicBase.applyTransform(game, first, rotate, mirror, rank);
	}

	/**
	 * Equality and hashing depend on type alone; the no-argument constructor leaves type null.
	 */
	public static class ProblemDef implements NoObfuscation {
		final ProblemType type;

		public ProblemDef() {
			this.type = null;
		}

		@Override
		public boolean equals(final Object o) {
			if (o == this)
				return true;
			if (!(o instanceof ProblemDef))
				return false;
			final ProblemDef other = (ProblemDef) o;
			if (!other.canEqual((Object) this))
				return false;
			final Object this$type = this.getType();
			final Object other$type = other.getType();
			if (this$type == null ? other$type != null : !this$type.equals(other$type))
				return false;
			return true;
		}

		protected boolean canEqual(final Object other) {
			return other instanceof ProblemDef;
		}

		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = 1;
			final Object $type = this.getType();
			// A null type hashes to 59 + 43 = 102.
			result = result * PRIME + ($type == null ? 43 : $type.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "TsumegoLogic.ProblemDef(type=" + this.getType() + ")";
		}

		public ProblemDef(ProblemType type) {
			this.type = type;
		}

		public ProblemType getType() {
			return this.type;
		}
	}

	public static enum ProblemType {
		UNKNOWN, TSUMEGO_CLASSICAL, SHOW_ORDER, SELECT_CORRECT;
	}

	public static enum BrowseMode {
		FREE_BROWSE, SHOW_SOLUTION;
	}

	/**
	 * A candidate continuation from a game and node. Subclasses decide correctness, give the board
	 * setup and step to the next branch using the state.
	 */
	public abstract static class TsumegoBranch {

		protected final Game game;
		protected final Node node;

		public TsumegoBranch(Game game, Node node) {
			this.game = game;
			this.node = node;
		}

		public abstract boolean isCorrect(TsumegoState tsumegoState);

		public abstract BoardSetup getSetup(TsumegoState tsumegoState);
		
		public abstract TsumegoBranch advance(TsumegoState tsumegoState);

		/**
		 * Compares by identity, so it is true only when the state's cursor is on this exact game
		 * and node object.
		 */
		protected boolean isCurrent(TsumegoState tsumegoState) {
			return game == tsumegoState.currentGame() && node == tsumegoState.currentNode();
		}
	}

	public static enum PlayState {
		BLACK_TO_PLAY, WHITE_TO_PLAY, 
		SHOW_MOVE_ORDER_BLACK, SHOW_MOVE_ORDER_WHITE,
		SELECT_CONTINUATION_BLACK, SELECT_CONTINUATION_WHITE
	}

	public ProblemType getProblemType() {
		return problemType;
	}

}
