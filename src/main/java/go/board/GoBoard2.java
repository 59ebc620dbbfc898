package go.board;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameConf;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.Variation;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.property.BoardObjectArray;
import net.alromex.sgf.property.ValueSetup;
import net.alromex.util.LongHashSet;

/**
 * Go board that tracks stone groups together with their liberties and
 * neighbouring groups. Every move stores a snapshot so it can be undone, and
 * the board keeps position hashes for ko checks.<br>
 * Besides playing the next color, stones can be placed for a given color
 * (e.g. {@link #playAt(BoardPosition, int)}), in which case a pass is played
 * first when the other color is to move.
 */
public class GoBoard2 extends GoBoard implements Cloneable, GameSetup
{
	private final static RuleFlags DEFAULT_RULES = new RuleFlags(false,
		false,
		false);

	private final static RuleFlags KO_RULES = new RuleFlags(true,
		true,
		false);

	/**
	 * Cache of bit pattern layouts per board size.
	 */
	private static final HashMap<BoardPosition, WeakReference<PatternLayout>>
		positionCache = new HashMap<>();

	/**
	 * The points played, one per move (1 is a pass).
	 */
	protected short[] movePoints;

	/**
	 * The rules for ko and suicide.
	 */
	protected RuleSet rules;

	/**
	 * The snapshots of board state for each move. Used for undoing the group
	 * tracking and restoring captured stones.
	 */
	protected BoardState[] snapshots;

	/**
	 * The position hash stored after each move.
	 */
	protected long[] moveHashes;

	/**
	 * The hash of the stones on the board. The player to move is not part of
	 * it; see {@link #getTurnHash(int)}.
	 */
	protected long hash;

	/**
	 * Snapshot of the move being played or undone.
	 */
	protected BoardState snapshot;

	/**
	 * Points that have been played on or next to.
	 */
	protected boolean[] changed;

	/**
	 * The group at each point (null when empty).
	 */
	protected Chain[] groupAt;

	/**
	 * The group pool. Groups with a single liberty come first, then groups
	 * with two liberties, then the other active groups.
	 */
	protected Chain[] groupPool;

	/**
	 * Number of active groups.
	 */
	protected int groupCount;

	/**
	 * Number of groups with a single liberty.
	 */
	protected int singleLibertyCount;

	/**
	 * Number of groups with two or a single liberty.
	 */
	protected int twoLibertyCount;

	/**
	 * The ko point, 0 when there is none and -1 after capturing more than a
	 * single stone.
	 */
	protected int koPoint;

	/**
	 * Bit patterns of the board rows, 2 bits per point.
	 */
	private long[] patterns;

	/**
	 * Layout of the bit patterns for the current size.
	 */
	protected PatternLayout layout;

	/**
	 * Pattern mask for each point.
	 */
	protected PointMask[] cells2;

	/**
	 * The next color to play.
	 */
	public int colorToPlay = 1;

	/**
	 * The color that is not to play.
	 */
	public int opponent = 2;

	/**
	 * The number of moves played.
	 */
	public int moveCount = 0;

	/**
	 * The move number from which moves are counted.
	 */
	protected int startMove = 0;

	/**
	 * Number of captured stones (array position is color).
	 */
	protected final int[] captures = new int[3];

	/**
	 * Hashes of the stones after each move, used by isValidMove to find repeated positions.
	 */
	protected LongHashSet positionHashes = new LongHashSet(50);

	protected int moveLimit = 13;

	/* Buffers to speed-up some algorithms */

	private final transient Chain neighbourGroups[] = new Chain[4];

	/**
	 * A point has four neighbours, so four entries always fit.
	 */
	private final transient Chain playGroups[] = new Chain[4];

	private final transient Chain mergeGroupList[] = new Chain[4];

	/**
	 * @param rules The ruleset to enforce.
	 * @param xSize Integer counting the width of board.
	 * @param ySize Integer counting the height of board.
	 * @param playCapacity The initial number of moves to allocate.
	 */
	GoBoard2(RuleSet rules, final int xSize, final int ySize,
			 final int playCapacity)
	{
		this(xSize, ySize, playCapacity);
		this.rules=rules;
	}

	/**
	 * Primary constructor to initialize buffers around the game.
	 * @param xSize Integer counting the width of board.
	 * @param ySize Integer counting the height of board.
	 * @param playCapacity The initial number of moves to allocate.
	 */
	private GoBoard2(final int xSize, final int ySize, final int playCapacity)
	{
		super();

		// Resizing allocates the arrays and the pattern layout that clearBoard resets.
		resizeBoard(xSize, ySize);
		clearBoard();

		movePoints = new short[playCapacity];
		snapshots = new BoardState[playCapacity];
		moveHashes = new long[playCapacity];
		hash = initHash();
	}

	/**
	 * @param rules    The ruleset to enforce.
	 * @param xSize    Integer counting the width of board.
	 * @param ySize    Integer counting the height of board.
	 */
	public GoBoard2(final RuleSet rules, final int xSize, final int ySize)
	{
		// Two moves per point plus one. For 19x19 this is 723.
		this(rules, xSize, ySize, xSize * 2 * ySize + 1);
	}

	/**
	 * @param rules     The ruleset to enforce.
	 * @param gameConfig Creates board based on {@link GameConf}.
	 */
	public GoBoard2(final RuleSet rules, final GameConf gameConfig)
	{
		this(rules, gameConfig.getXSize(), gameConfig.getYSize());
	}

	/**
	 * @param rules     The ruleset to enforce.
	 * @param gameConfig Creates board based on {@link GameConf}.
	 * @param moveCount The move limit to store.
	 */
	public GoBoard2(final RuleSet rules,
			   final GameConf gameConfig, final int moveCount)
	{
		this(rules, gameConfig.getXSize(), gameConfig.getYSize());
		setMoveLimit(moveCount);
	}

	/**
	 * @param board The board whose rules, size and move limit are used.
	 */
	public GoBoard2(final GoBoard2 board)
	{
		this(board.getRulesRef(), board, board.getMoveLimit());
	}

	/**
	 * @param turnNumber The move number.
	 * @return 2 for odd move numbers, else 1.
	 */
	public static int colorWeight(final int turnNumber)
	{
		// Move 0 is played by color 1, so even moves give 1.
		return (turnNumber & 0x1) != 0 ? 2 : 1;
	}

	@Override
	public GoBoard2 clone()
	{
		final GoBoard2 board = new GoBoard2(this);
		board.copyBoard(this);
		return board;
	}

	/**
	 * Copies the state of another board into this one.
	 *
	 * @param original The board to copy from.
	 */
	@Override
	public void copyBoard(final GoBoard original)
	{
		super.copyBoard(original);

		final GoBoard2 board = (GoBoard2) original;
		int i;

		rules = board.rules;
		moveLimit = board.moveLimit;

		// The margin of 2 matches the growth check in playPoint. Otherwise the arrays are taken at
		// the source's length, and existing snapshots are kept for reuse.
		if (board.moveCount+2<movePoints.length)
		{
			System.arraycopy(board.movePoints,0,movePoints,0,board.
				moveCount);
			System.arraycopy(board.moveHashes,0,moveHashes,0,board.
				moveCount);
		}
		else
		{
			movePoints=board.movePoints.clone();
			moveHashes=board.moveHashes.clone();
			BoardState[] bsNew=new BoardState[board.movePoints.length];
			if (snapshots!=null)
			{
				System.arraycopy(snapshots,0,bsNew,0,snapshots.length);
			}
			snapshots=bsNew;
		}
		moveCount = board.moveCount;
		startMove = board.startMove;
		for (i = 0; i<board.moveCount; i++)
		{
			if (snapshots[i]==null)
			{
				snapshots[i]=new BoardState();
			}
			snapshots[i].copyFrom(board.snapshots[i]);
		}

		colorToPlay = board.colorToPlay;
		opponent = board.opponent;
		System.arraycopy(board.captures, 0, captures, 0, captures.length);
		System.arraycopy(board.changed,0,changed,0,
			getArraySize());
		koPoint = board.koPoint;
		hash = board.hash;
		positionHashes=(LongHashSet)board.positionHashes.clone();

		groupCount = board.groupCount;

		for (i=0;i<groupCount;i++)
		{
			if (board.groupPool[i]!=null) {
				if (groupPool[i]==null)
				{
					groupPool[i]=new Chain();
				}
				groupPool[i].copyFrom(board.groupPool[i]);
			}
		}
		singleLibertyCount=board.singleLibertyCount;
		twoLibertyCount=board.twoLibertyCount;
		for (i=0;i<getArraySize();i++)
		{
			if (board.groupAt[i]==null)
			{
				groupAt[i]=null;
			}
			else
			{
				// Groups are copied at the same pool index, and a Chain's color field is that
				// index, so the source group's index finds the matching copy.
				groupAt[i]=groupPool[board.groupAt[i].color];
			}
		}
		for (i=0;i<groupCount;i++)
		{
			if (board.groupPool[i]!=null) {
				groupPool[i].remapNeighbors(board.groupPool[i],groupAt);
			}
		}
		// Only the rows of the source layout are copied.
		if (patterns.length<board.layout.stride)
		{
			patterns=board.patterns.clone();
		}
		else
		{
			System.arraycopy(board.patterns,0,patterns,0,
				board.layout.stride);
		}
	} /* copyBoard */

	/**
	 * Creates a board with the same rules and replays the game setup into it.
	 *
	 * @param parent   The game to replay.
	 * @return The newly created board.
	 */
	public GoBoard2 copyForGame(final Game parent)
	{
		final GoBoard2 board = new GoBoard2(this);
		replay(parent, null, board);
		return board;
	}

	/**
	 * @param parent The game to replay.
	 * @param from The node to stop at (null plays the whole main line).
	 * @param to The board to receive a copy at the first move (null ignores).
	 */
	public void replay(Game parent, Node from, GoBoard2 to)
	{
		replayTo(parent,from,to,null);
	}

	/**
	 * Replays the main line of the game up to a node. The start move is set
	 * at the first move played, and the board is copied at that point.
	 * @param parent The game to replay.
	 * @param pos The node to stop at (null plays the whole main line).
	 * @param boardNew The board to receive a copy at the first move (null
	 *                 ignores).
	 * @param moveNodes Receives the node for each move number played (null
	 *                  ignores).
	 */
	public void replayTo(Game parent, Node pos, GoBoard2 boardNew,
		Map<Integer, Node> moveNodes)
	{
		int i;
		int moveNumber;
		Variation var=parent.getRoot();
		Node node;
		boolean firstMove=true;

		setStartMove(0);
		for (i=0;i<var.getChildCount();i++)
		{
			node=var.getNodeAt(i);
			moveNumber=moveCount;
			if (node.getBoardMove()!=null)
			{
				if (firstMove)
				{
					// When the first move is by the other color, a pass comes first so the start
					// move falls just before that move.
					if (node.getBoardMove().getColor()!=getNextColor())
					{
						playPosition(BoardPosition.PASS);
					}
					// The board copy holds the position after any setup nodes and before the first
					// move.
					setStartMove(moveCount);
					if (boardNew!=null)
					{
						boardNew.copyBoard(this);
					}
					firstMove=false;
				}
			}
			playNode(node);
			// Setups are played as moves too, so setup nodes are recorded under the move number
			// they started at.
			if (moveNodes!=null && moveCount>moveNumber)
			{
				moveNodes.put(moveNumber,node);
			}
			if (pos==node) break;
		}
		// With no moves in the main line, counting starts after the last setup.
		if (firstMove)
		{
			setStartMove(moveCount);
			if (boardNew!=null)
			{
				boardNew.copyBoard(this);
			}
		}
	}

	/**
	 * Checks the group at a position for the next player.
	 *
	 * @param position The position of the group.
	 * @param flags The flags to look for.
	 * @param moves Receives the moves found.
	 * @return See {@link #checkMove(int, int, RuleFlags, MoveStack)}.
	 */
	public boolean isLegalFor(int position, RuleFlags flags,
		MoveStack moves)
	{
		return checkMove(colorToPlay, position, flags, moves);
	}

	/**
	 * Plays the next color at a point. An occupied point is played as a pass
	 * (point 1).
	 */
	public void playPoint(final int position)
	{
		int i;
		int dir;
		int link;
		int secondMove;
		Chain chainPrime;
		Chain chainNext;
		int libertyCount;

		//Occupied points are played as a pass
		int validPosition=position;
		if (cells[position]!=0)
		{
			validPosition=1;
		}

		// Two spare slots are kept, which copyBoard relies on too.
		if (moveCount+2>=movePoints.length)
		{
			growArrays();
		}
		movePoints[moveCount]= (short) validPosition;
		snapshot= snapshots[moveCount];
		if (snapshot==null)
		{
			snapshot=new BoardState();
			snapshots[moveCount]=snapshot;
		}
		snapshot.reset(validPosition);
		// The ko point and hash from before the move are saved so undo can restore them. The ko
		// point is then cleared for resolveCaptures to set.
		snapshot.ySize= (short) koPoint;
		snapshot.hash= hash;
		koPoint=0;

		if (validPosition==1)
		{
			pushState();
		}
		else
		{
			cells[validPosition]= (byte) colorToPlay;
			setPattern(validPosition,colorToPlay);
			hash+=getPrecomputed(validPosition,colorToPlay);
			changed[validPosition]=true;

			// Captures run before own groups are collected, so the points they free already count
			// as liberties of those groups and of the new stone.
			resolveCaptures(validPosition);

			//Own groups next to the played point
			secondMove=collectGroups(colorToPlay,validPosition,playGroups);

			//1 while the stone has no empty neighbour
			libertyCount=1;
			for (dir=0;dir<4;dir++)
			{
				link=position+neighborOffsets[dir];
				if (cells[link]==0)
				{
					changed[link]=true;
					libertyCount=0;
				}
			}

			if (libertyCount>0)
			{
				for (i=0;i<secondMove;i++)
				{
					if (playGroups[i].libertyCount>1)
					{
						libertyCount=0;
						break;
					}
				}
			}

			if (libertyCount==0)
			{
				if (secondMove==0)
				{
					//New single stone group
					createGroup(position);
					// A ko holds only when exactly one stone was captured and the new stone has a
					// single liberty.
					if (groupAt[position].libertyCount!=1 || koPoint<0)
					{
						koPoint=0;
					}
				}
				else if (secondMove==1)
				{
					//Join the single neighbouring group
					koPoint=0;
					chainPrime=playGroups[0];
					chainPrime.appendStone(position);
					groupAt[position]=chainPrime;
					chainPrime.removeLiberty(position);
					for (dir=0;dir<4;dir++)
					{
						link=position+neighborOffsets[dir];
						snapshot.flags[dir]=false;
						if (cells[link]==0)
						{
							// The flags record which liberties and neighbour links are new, so
							// undoMove removes exactly those.
							snapshot.flags[dir]=chainPrime.addLiberty(link);
						}
						else if (cells[link]== opponent)
						{
							chainNext=groupAt[link];
							if (chainNext.addNeighbor(chainPrime))
							{
								chainPrime.addNeighbor(chainNext);
								snapshot.flags[dir]=true;
							}
						}
					}
					addGroup(chainPrime);
				}
				else
				{
					// The stones of the merged groups are stored so undo can rebuild them.
					snapshot.appendLines(secondMove,
										 playGroups);
					koPoint=0;
					mergeGroups(position,playGroups,secondMove);
				}
			}
			else
			{
				//Suicide: the played stone and its groups are removed
				koPoint=0;
				// lastPassed marks a suicide for undoMove. The captures entry of the mover's color
				// counts its own removed groups plus the played stone.
				snapshot.lastPassed=true;

				for (i=0;i<secondMove;i++)
				{
					chainPrime=playGroups[i];
					captures[colorToPlay]+=
						chainPrime.stoneCount;
					snapshot.addLine(chainPrime);
					removeGroup(chainPrime);
					removeCaptured(chainPrime);
				}
				captures[colorToPlay]++;

				// The played stone was never part of a group, so it is cleared directly and its
				// point handed back to the neighbours.
				clearPoint(position);
				reattachNeighbours(position);
			}
			pushState();
		}
	}

	/**
	 * Plays a color at a point, passing first when the other color is to
	 * move.
	 *
	 * @param atPos    The point to play.
	 * @param newColor The color to play.
	 */
	public void playColor(final int atPos, final int newColor)
	{
		if (newColor!=colorToPlay)
		{
			playPoint(1);
		}
		playPoint(atPos);
	}

	/**
	 * Fills distances from two starting points, spreading through whole
	 * groups at once.
	 *
	 * @param points       The first starting point (ignored if not above 1).
	 * @param totalPoints  The second starting point, reached one step later
	 *                     (ignored if not above 1).
	 * @param distances    Buffer to be filled.
	 * @param limit        The distance given to points not reached.
	 */
	public void computeDistances(int points, int totalPoints,
			   final int[] distances,
			   final int limit)
	{
		int fillCount;
		int filler;
		int next;
		BitSet bsNew=new BitSet();
		BitSet bsSeeds=new BitSet();
		BitSet swap;
		Chain chain;

		Arrays.fill(distances, limit);
		if (points>1)
		{
			bsSeeds.set(points);
		}
		if (totalPoints>1)
		{
			// The second point starts in the next set, so after the first swap it is handled at
			// distance 1.
			bsNew.set(totalPoints);
		}
		// Each step spreads through whole groups. A group's stones all get one distance, and it
		// reaches its liberties and its neighbouring groups through their first stone.
		for (fillCount = 0; fillCount<limit; fillCount++)
		{
			for (int lastPosition = bsSeeds.nextSetBit(0); lastPosition >=0;
				lastPosition = bsSeeds.nextSetBit(lastPosition+1))
			{
				// Points that already have a distance are skipped.
				if (distances[lastPosition]<=fillCount)
				{
					continue;
				}

				chain=groupAt[lastPosition];
				if (chain!=null)
				{
					for (filler=0;filler<chain.stoneCount;filler++)
					{
						distances[chain.stones[filler]]=fillCount;
					}
					for (filler=0;filler<chain.libertyCount;filler++)
					{
						bsNew.set(chain.liberties[filler]);
					}
					for (filler=0;filler<chain.neighborCount;filler++)
					{
						bsNew.set(chain.neighbors[filler].stones[0]);
					}
				}
				else
				{
					distances[lastPosition]=fillCount;
					for (filler=0;filler<4;filler++)
					{
						next=lastPosition+neighborOffsets[filler];
						if (cells[next]>=0)
						{
							bsNew.set(next);
						}
					}
				}
			}
			bsSeeds.clear();

			//Swap
			swap=bsSeeds;
			bsSeeds=bsNew;
			bsNew=swap;
		}
	}

	/* ------------------------- Core movements ---------------------------- */

	/**
	 * Plays a color at a position, passing first when the other color is to
	 * move.
	 *
	 * @param position   The position to play
	 * @param playColor  The color to play.
	 */
	public void playAt(final BoardPosition position, final int playColor)
	{
		if (playColor != colorToPlay)
		{
			playPoint(1);
		}
		playPoint(getIndex(position));
	}

	/**
	 * Sets the board size and, if given, the rules.
	 *
	 * @param config The game configuration with the board size.
	 * @param rules New rules (null keeps the current ones).
	 */
	public void setup(final GameConf config, final RuleSet rules)
	{
		setSize(config.getXSize(), config.getYSize());
		if (rules != null)
		{
			setRules(rules);
		}
	}

	/**
	 * Plays a pass. When no moves were counted yet, the start move is moved
	 * past it.
	 */
	public void passTurn()
	{
		int initial = getMoveNumber();
		playPosition(BoardPosition.PASS);
		// A pass before any counted move moves the start past it, so it is not counted.
		if (initial == 0)
		{
			setStartMove(getTotalMoves());
		}
	}

	/**
	 * <a href="BoardPosition.html">BoardPosition</a> overload for
	 * {@link #playPoint(int)}.
	 *
	 * @param position The position to play.
	 */
	public void playPosition(final BoardPosition position)
	{
		playPoint(getIndex(position));
	}

	/**
	 * Plays a move; positions off the board are played as a pass.
	 */
	public void playMove(final BoardMove move)
	{
		BoardPosition position = move.getPosition();
		if (!position.isBoard(this))
		{
			position = BoardPosition.PASS;
		}
		playAt(position, move.getColor());
	}

	/**
	 * Applies the setup or the move of a node.
	 *
	 * @return True if the node held a setup.
	 */
	public boolean playNode(final Node forNode)
	{
		ValueSetup vsNew;

		vsNew = forNode.getValueSetup();
		if (vsNew != null)
		{
			applySetup(vsNew);
			return true;
		}
		else
		{
			BoardMove move = forNode.getBoardMove();
			if (move != null)
			{
				playMove(move);
			}
		}

		return false;
	}

	/**
	 * Places setup stones by playing them, with passes in between where
	 * needed.
	 *
	 * @param setups   List of setups to add.
	 * @return The colors of the placed stones or-ed together.
	 */
	public int placeSetups(final Collection<BoardSetup> setups)
	{
		boolean done = false;

		/* Group by color */
		List<List<BoardSetup>> setupGroups = new ArrayList<>();
		for (int i = 0; i < 3; i++)
		{
			setupGroups.add(new ArrayList<BoardSetup>());
		}
		int addedBW=0;
		for (BoardSetup origin : setups)
		{
			// Entries of color 0 are ignored. Both colors give a result of 3.
			if (origin.getColor() > 0)
			{
				addedBW |= origin.getColor();
				setupGroups.get(origin.getColor()).add(origin);
			}
		}
		// Setup stones are played as alternating moves. A pass is inserted when only the other
		// color has stones left. For example, two black stones with white to play give a pass,
		// then black, then a pass, then black.
		while (!done)
		{
			if (!setupGroups.get(colorToPlay).isEmpty())
			{
				playPosition(
					setupGroups.get(colorToPlay).remove(0).getPosition());
			}
			else if (!setupGroups.get(opponent).isEmpty())
			{
				playPosition(BoardPosition.getPassPosition());
			}
			else
			{
				done = true;
			}
		}
		return addedBW;
	}

	/**
	 * @param setup The setup to apply.
	 * @return The colors of the placed stones or-ed together.
	 */
	public int applySetup(final ValueSetup setup)
	{
		int updatedCount = 0;
		BoardObjectArray<BoardSetup> moves = setup.getMove();
		if (moves != null)
		{
			updatedCount = placeSetups(moves);
		}
		if (setup.getNextToPlay() != 0)
		{
			if (setup.getNextToPlay() != colorToPlay)
			{
				playPosition(BoardPosition.getPassPosition());
			}
		}
		return updatedCount;
	}

	/**
	 * Checks an empty point against the ko point and, if the rules check
	 * suicide, against suicide.
	 *
	 * @param color The color to play.
	 * @param position Position to check.
	 * @return True if the color may play there (a pass always may).
	 */
	public boolean isLegalPoint(final int color, final int position)
	{
		int i;

		if (position==1)
		{
			return true;
		}

		// A suicide rule of 0 allows suicide. A pass is always legal.
		if (cells[position]!=0 ||
			(position==koPoint && rules.getKoRule()!=0))
		{
			return false;
		}

		if (rules.getSuicideRule()!=0)
		{
			for (i = 0; i<4; i++)
			{
				if (cells[position+neighborOffsets[i]]==0)
				{
					//Has empty liberty
					return true;
				}
				else if (cells[position+neighborOffsets[i]]==color)
				{
					//Own group keeps a liberty
					if (this.groupAt[position+neighborOffsets[i]]
						.libertyCount>1)
					{
						return true;
					}
				}
				else if (cells[position+neighborOffsets[i]]>0)
				{
					if (this.groupAt[position+neighborOffsets[i]]
						.libertyCount==1)
					{
						//Captures an enemy group
						return true;
					}
				}
			}

			return false;
		}
		return true;
	}

	/**
	 * Tries both liberties of a group with two liberties for the other color
	 * and checks whether the group is then captured with no escape found.
	 *
	 * @param location The position of the group.
	 * @param out Receives the capturing points (null stops at the first).
	 * @return 0 if none, else the first capturing point.
	 */
	protected int findEscape(final int location,
			   MoveStack out)
	{
		short[] libPoints;
		int retValue=0;
		Chain prime;

		if (out!=null)
		{
			out.clear();
		}

		// The group needs at least two liberties. Its mark is its stone color.
		prime=groupAt[location];
		int color =prime.mark;
		libPoints = prime.liberties;
		short firstLiberty=libPoints[0];
		short secondLiberty=libPoints[1];

		int i;
		boolean legal;
		MoveStack pushBack=new MoveStack(2);
		int posStart;
		int startMove=moveCount;

		for (i = 0; i<2; i++)
		{
			if (i == 0)
			{
				posStart = firstLiberty;
			}
			else
			{
				posStart = secondLiberty;
			}

			if (!isLegalPoint(SGFUtil.getAlternateColor(color),posStart))
			{
				continue;
			}

			// The other color plays at the liberty, passing first if needed. undoTo takes back
			// both moves.
			playColor(posStart,SGFUtil.getAlternateColor(color));

			legal = isLegalFor(location,DEFAULT_RULES,pushBack);

			undoTo(startMove);

			if (!legal)
			{
				continue;
			}

			// The group is in atari and checkMove found no escaping move, so this liberty captures
			// it.
			if (pushBack.size() == 0)
			{
				if (out==null)
				{
					retValue = posStart;
					break;
				}
				out.push(posStart);
			}
		}

		if (out!=null)
		{
			if (out.size()>0)
			{
				retValue = out.getFirst(0);
			}
		}
		return retValue;
	}

	/**
	 * @param location The position of a group with two liberties.
	 * @return 0 if none, else a point capturing the group.
	 */
	public int findCapture(final int location)
	{
		return findEscape(location,null);
	}

	/**
	 * Removes the stones of a group from the board, gives their points back as
	 * liberties to the neighbouring groups and unlinks the group.
	 *
	 * @param chain The group to remove.
	 */
	protected void removeCaptured(final Chain chain)
	{
		int i;
		short lastPos;
		int chainColor = chain.mark;

		// All stones are cleared before any point is given back. Otherwise a stone's neighbour
		// that is still in the captured group would receive the point as a liberty.
		for (i = 0; i<chain.stoneCount; i++)
		{
			lastPos= chain.stones[i];
			hash-=getPrecomputed(lastPos,chainColor);
			cells[lastPos]=0;
			clearPattern(lastPos);
			groupAt[lastPos]=null;
		}

		for (i = 0; i<chain.stoneCount; i++)
		{
			reattachNeighbours(chain.stones[i]);
		}

		for (i = 0; i<chain.neighborCount; i++)
		{
			chain.neighbors[i].removeNeighbor(chain);
		}
	}

	/* --------------------- Common tasks support -------------------------- */

	/**
	 * Empties a point and removes its stone from the hash.
	 *
	 * @param atPosition The position to clear.
	 */
	protected void clearPoint(final int atPosition)
	{
		// The color is read before the point is cleared, because the hash term depends on it.
		hash-=getPrecomputed(atPosition,cells[atPosition]);
		cells[atPosition]=0;
		clearPattern(atPosition);
	}

	/**
	 * Stores a color in the bit pattern of a point.
	 *
	 * @param atPosition The point.
	 * @param withColor The color.
	 */
	private void setPattern(final int atPosition,final int withColor)
	{
		// Both bits of the point are cleared before the color is set, so the color must fit in 2
		// bits.
		PointMask mask=cells2[atPosition];
		patterns[mask.index]=(patterns[mask.index] &
			~ mask.bits) |
				(((long)withColor)<< mask.shift);
	}

	private void clearPattern(final int atPosition)
	{
		PointMask mask=cells2[atPosition];
		patterns[mask.index]=(patterns[mask.index] & ~ mask.bits);
	}

	/**
	 * @return The 8 points around a point, 2 bits each: the row above in
	 * bits 0-5, left and right in bits 6-9 and the row below in bits 10-15.
	 */
	protected int patternAt(final int atPosition)
	{
		PointMask mask=cells2[atPosition];
		// Above row: the three points from x-1 to x+1 go to bits 0-5. Same row: x-1 goes to bits
		// 6-7 and x+1 to bits 8-9. The six padding points and rows make x-1, x+1 and the rows
		// above and below readable at the edges.
		int result=
			shiftBits(patterns[mask.index-1], mask.shift - 2) & 0x3f
				| shiftBits(patterns[mask.index], mask.shift - 2 - 6) & 0xc0
				| shiftBits(patterns[mask.index], mask.shift + 2 - 8) & 0x300;
		return shiftBits(patterns[mask.index+1], mask.shift - 2 - 10) & 0xfc00
			| result;
	}

	/**
	 * Moves a group out of the active part of the group pool.
	 *
	 * @param target The group to remove.
	 */
	private void removeGroup(final Chain target)
	{
		int libertyCount=target.libertyCount;
		int index;
		int last;
		Chain moved;

		// The pool has three zones: indices below singleLibertyCount hold groups with one liberty,
		// those below twoLibertyCount groups with two, and those below groupCount the rest. A
		// Chain's color field holds its pool index, and mark holds the stone color. The group is
		// swapped to the end of each zone it sits in and that zone shrinks, so it ends at index
		// groupCount, past the active part. The zones are picked from the current liberty count,
		// so this must run before that count changes.
		if (libertyCount<=1)
		{
			last=--singleLibertyCount;
			index=target.color;
			if (index!=last)
			{
				moved=groupPool[index]=groupPool[last];
				groupPool[last]=target;
				moved.color=index;
				target.color=last;
			}
		}
		if (libertyCount<=2)
		{
			last=--twoLibertyCount;
			index=target.color;
			if (index!=last)
			{
				moved=groupPool[index]=groupPool[last];
				groupPool[last]=target;
				moved.color=index;
				target.color=last;
			}
		}

		last=--groupCount;
		index=target.color;
		if (index!=last)
		{
			moved=groupPool[index]=groupPool[last];
			groupPool[last]=target;
			moved.color=index;
			target.color=last;
		}
	}

	/**
	 * Moves a group into the part of the group pool matching its liberty
	 * count.
	 *
	 * @param target   The group to sort in.
	 */
	private void addGroup(final Chain target)
	{
		int libertyCount=target.libertyCount;
		int index;
		int last;
		Chain moved;

		// The group leaves the one-liberty zone by swapping with that zone's last member, and with
		// more than two liberties it also leaves the two-liberty zone. Otherwise it joins the
		// two-liberty zone, and with at most one liberty the one-liberty zone, by swapping with
		// the first group past the zone and growing it. A group with no liberty sorts like one
		// with a single liberty.
		if (libertyCount>1)
		{
			index=target.color;
			if (index<singleLibertyCount)
			{
				last=--singleLibertyCount;
				if (index!=last)
				{
					moved=groupPool[index]=groupPool[last];
					groupPool[last]=target;
					moved.color=index;
					target.color=last;
				}
			}
			if (libertyCount>2)
			{
				index=target.color;
				if (index<twoLibertyCount)
				{
					last=--twoLibertyCount;
					if (index!=last)
					{
						moved=groupPool[index]=groupPool[last];
						groupPool[last]=target;
						moved.color=index;
						target.color=last;
					}
				}
				return;
			}
		}
		if (libertyCount<=2)
		{
			index=target.color;
			last=twoLibertyCount;
			if (index>=last)
			{
				if (index!=last)
				{
					moved=groupPool[index]=groupPool[last];
					groupPool[last]=target;
					moved.color=index;
					target.color=last;
				}
				twoLibertyCount=last+1;
			}
			if (libertyCount<=1)
			{
				index=target.color;
				last=singleLibertyCount;
				if (index>=last)
				{
					if (index!=last)
					{
						moved=groupPool[index]=groupPool[last];
						groupPool[last]=target;
						moved.color=index;
						target.color=last;
					}
					singleLibertyCount=last+1;
				}
			}
		}
	}

	/**
	 * Adds an emptied point as a liberty to each distinct group next to it.
	 *
	 * @param inPos The point that became empty.
	 */
	private void reattachNeighbours(final int inPos)
	{
		boolean present;
		int k, y;
		Chain chain;
		int order = 0;
		int i;

		for (i = 0; i<4; i++)
		{
			present = true;
			k = inPos+neighborOffsets[i];
			// Empty and off-board points are skipped. Each group gets the point only once.
			if (cells[k]<=0)
			{
				continue;
			}
			chain=groupAt[k];
			if (chain==null)
			{
				continue;
			}
			//Check if handled already
			for (y = order-1; y>=0; y--)
			{
				if (chain==mergeGroupList[y])
				{
					present = false;
					break;
				}
			}

			if (present)
			{
				mergeGroupList[order] = chain;
				chain.appendLiberty(inPos);
				addGroup(chain);
				order++;
			}
		}
	}

	/**
	 * Merges the groups next to a played point into the first one.
	 *
	 * @param addPos The played point.
	 * @param groups The groups to merge.
	 * @param total  The number of groups.
	 */
	private void mergeGroups(final int addPos,final Chain[] groups,final int total)
	{
		Chain chain;
		Chain other;
		Chain neighbor;
		int chainCount;
		int oldOrder;
		int i,libertyPoint,point;
		short[] sureBits;

		// The first group keeps its own liberties and neighbours. They are only stamped so the
		// other groups' copies are skipped. The played point is stamped first so it never comes
		// back as a liberty.
		chain = groups[0]; //First group receives the others
		oldOrder = chain.stoneCount;

		// A fresh stamp value marks points seen in this call. Liberties are empty points and
		// anchors are stones, so both can share the stamp array.
		resetVisitStamps();
		visitCounter++;

		chain.appendStone(addPos);
		chain.removeLiberty(addPos);
		visitStamps[addPos]= visitCounter;

		for (i = 0; i<total; i++)
		{
			other=groups[i];
			if (i>0)
			{
				chain.appendStones(other.stones,other.stoneCount);
			}
			//Collect each liberty once
			for (chainCount = 0; chainCount<other.libertyCount; chainCount++)
			{
				libertyPoint=other.liberties[chainCount];
				if (visitStamps[libertyPoint]< visitCounter)
				{
					visitStamps[libertyPoint]= visitCounter;
					if (i>0)
					{
						chain.appendLiberty(libertyPoint);
					}
				}
			}
			if (i>0)
			{
				//Unlink the merged group from its neighbors
				for (chainCount = 0;
					 chainCount<other.neighborCount;
					 chainCount++)
				{
					other.neighbors[chainCount].
						removeNeighbor(other);
				}
			}
		}
		//Link the neighbors of the merged groups once
		for (i = 0; i<total; i++)
		{
			other=groups[i];

			for (chainCount = 0; chainCount<other.neighborCount; chainCount++)
			{
				neighbor=other.neighbors[chainCount];
				if (visitStamps[neighbor.anchor]< visitCounter)
				{
					visitStamps[neighbor.anchor]= visitCounter;
					if (i>0)
					{
						chain.appendNeighbor(neighbor);
						neighbor.appendNeighbor(chain);
					}
				}
			}
		}

		//Points around the played point
		for (i = 0; i<4; i++)
		{
			point=addPos+neighborOffsets[i];
			if (cells[point]==0)
			{
				if (visitStamps[point]< visitCounter)
				{
					visitStamps[point]= visitCounter;
					chain.appendLiberty(point);
				}
			}
			else if (cells[point]== opponent)
			{
				neighbor=groupAt[point];
				if (visitStamps[neighbor.anchor]< visitCounter)
				{
					visitStamps[neighbor.anchor]= visitCounter;
					chain.appendNeighbor(neighbor);
					neighbor.appendNeighbor(chain);
				}
			}
		}

		//Stones added to the first group point to it
		sureBits=chain.stones;
		// Only stones appended since oldOrder, the played one and those of merged groups, need
		// their group pointer changed.
		for (i = chain.stoneCount-1; i>=oldOrder; i--)
		{
			groupAt[sureBits[i]]=chain;
		}
		addGroup(chain);

		// The merged groups still carry their old liberty counts, which removeGroup needs to find
		// their zones.
		for (i = 1; i<total; i++)
		{
			removeGroup(groups[i]);
		}
	}

	/**
	 * Takes the played point from the opponent groups next to it and captures
	 * those left without liberties.
	 *
	 * @param scanPos The played point.
	 */
	private void resolveCaptures(final int scanPos)
	{
		int order;
		int liberty;
		Chain chain;

		// Opponent groups next to the point lose it as a liberty. A group whose single liberty was
		// this point is captured.
		order = collectGroups(opponent,scanPos,
			neighbourGroups);

		for (liberty = 0; liberty<order; liberty++)
		{
			chain=neighbourGroups[liberty];
			if (chain.libertyCount!=1)
			{
				chain.removeLiberty(scanPos);
				addGroup(chain);
			}
			else
			{
				//A single captured stone is a ko candidate
				if (koPoint==0 &&
					   chain.stoneCount==1)
				{
					koPoint=chain.stones[0];
				}
				else
				{
					koPoint=-1;
				}
				captures[opponent]+= chain.stoneCount;
				snapshot.appendLine(chain);
				removeGroup(chain);
				removeCaptured(chain);
			}
		}
	}

	/**
	 * Stores captures and hash of the move and switches the player.
	 */
	private void pushState()
	{
		System.arraycopy(captures,0, snapshot.captureCounts,0, captures
			.length);
		long h=hash;
		moveHashes[moveCount]=h;
		positionHashes.add(h);
		// Swap next player
		moveCount++;
		int t=colorToPlay;
		colorToPlay= opponent;
		opponent =t;
	}

	/**
	 * Java masks shift counts, so a negative count would not shift left. A negative shift is
	 * turned into a left shift here. For x=0, shift is 12, and the lower row uses 12-2-10 = 0.
	 */
	private int shiftBits(long orig, int shift)
	{
		long finalValue;

		if (shift>0)
		{
			finalValue=orig>>>shift;
		}
		else if (shift<0)
		{
			finalValue=orig<<-shift;
		}
		else
		{
			return (int)orig;
		}
		return (int)finalValue;
	}

	/**
	 * Restores captures, hash and ko point from the current snapshot and
	 * switches the player back.
	 */
	private void popState()
	{
		System.arraycopy( snapshot.captureCounts,0,captures,0,captures.length);
		hash= snapshot.hash;
		// The hash and ko point are the values saved before the move.
		koPoint= snapshot.ySize;
		int t=colorToPlay;
		colorToPlay= opponent;
		opponent =t;
	}

	/**
	 * Creates a group from stored stones and links it with its liberties and
	 * the neighbouring groups of the other color.
	 *
	 * @param orderCount The number of stones.
	 * @param atPos The stones.
	 * @param color The color of the group.
	 * @param oppColor The color of the neighbouring groups.
	 */
	private void createGroupFrom(final int orderCount,short[] atPos,final int color,final int oppColor)
	{
		short lastStone;
		Chain target;
		Chain chain;
		int libPos;
		int i,y;

		resetVisitStamps();
		visitCounter++;

		target=groupPool[groupCount];
		if (target==null)
		{
			target = new Chain();
			groupPool[groupCount] = target;
		}
		target.init(groupCount,atPos[0],color);
		groupCount++;

		for (i = 0; i<orderCount; i++)
		{
			lastStone=atPos[i];
			target.appendStone(lastStone);
			groupAt[lastStone]=target;

			for (y = 0; y<4; y++)
			{
				libPos=lastStone+neighborOffsets[y];
				if (cells[libPos]==0)
				{
					if (visitStamps[libPos]< visitCounter)
					{
						visitStamps[libPos]= visitCounter;
						target.appendLiberty(libPos);
					}
				}
				else if (cells[libPos]==oppColor)
				{
					chain=groupAt[libPos];
					if (visitStamps[chain.anchor]< visitCounter)
					{
						visitStamps[chain.anchor]= visitCounter;
						target.appendNeighbor(chain);
						chain.appendNeighbor(target);
					}
					// A restored stone may sit on a liberty of an opponent group. The group is
					// re-sorted only if that liberty was removed.
					if (chain.removeLibertyChecked(lastStone))
					{
						addGroup(chain);
					}
				}
			}
		}

		addGroup(target);
	}

	/**
	 * Creates a single stone group for the next color at a point.
	 *
	 * @param atPos The point of the stone.
	 */
	private void createGroup(int atPos)
	{
		Chain target;
		Chain chain;
		int libPos;
		int i;

		resetVisitStamps();
		visitCounter++;

		target=groupPool[groupCount];
		if (target==null)
		{
			target = new Chain();
			groupPool[groupCount] = target;
		}
		target.init(groupCount,atPos,colorToPlay);
		groupCount++;
		target.appendStone(atPos);
		groupAt[atPos]=target;

		for (i = 0; i<4; i++)
		{
			libPos=atPos+neighborOffsets[i];
			if (cells[libPos]==0)
			{
				target.appendLiberty(libPos);
			}
			else if (cells[libPos]== opponent)
			{
				chain=groupAt[libPos];
				if (visitStamps[chain.anchor]< visitCounter)
				{
					visitStamps[chain.anchor]= visitCounter;
					target.appendNeighbor(chain);
					chain.appendNeighbor(target);
				}
			}
		}
		addGroup(target);
	}

	/**
	 * Collects the distinct groups of a color next to a point.
	 *
	 * @param color The color of the groups.
	 * @param position The point.
	 * @param found Receives the groups.
	 * @return The number of groups found.
	 */
	protected int collectGroups(final int color,final int position,final Chain[] found)
	{
		int count=0;
		int dir,j,point;
		Chain chain;

		for (dir=0;dir<4;dir++)
		{
			point=position+neighborOffsets[dir];
			if (cells[point]==color)
			{
				chain=groupAt[point];
				for (j=count-1;j>=0;j--)
				{
					if (chain==found[j])
					{
						break;
					}
				}
				if (j<0)
				{
					found[count++]=chain;
				}
			}
		}
		return count;
	}

	/**
	 * @return True if a point next to <code>rightPoint</code> belongs to the
	 * group.
	 */
	private boolean touchesGroup(int rightPoint, Chain left)
	{
		for (int i = 0; i<4; i++)
		{
			if (groupAt[rightPoint+neighborOffsets[i]] == left)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks a group with few liberties.
	 *
	 * @param color The color to play.
	 * @param location The position of the group.
	 * @param flags The checks to make.
	 * @param out Receives the moves found.
	 * @return True if the group has a single liberty.
	 */
	public boolean checkMove(int color,int location,RuleFlags flags,MoveStack out)
	{
		Chain chain;
		int capturePoint;
		int i;
		int extendLiberties;
		int captureAfterExtend;
		int libertyCount;
		int savedMoveCount;
		short liberty;

		out.clear();

		chain=groupAt[location];
		// A single stone is not checked when suicide is forbidden.
		if ( flags.forbidSuicide&&chain.stoneCount==1)
		{
			return false;
		}
		libertyCount=chain.libertyCount;
		if (libertyCount>2)
		{
			return false;
		}
		else if (libertyCount==2)
		{
			// With two liberties, only groups of more than one stone are checked for a capturing
			// point. The edge-only check also needs both liberties on the first line.
			if (flags.checkCapture && chain.stoneCount>1)
			{
				if (!flags.edgeOnly||(lineHeight(chain.liberties[0])==0&&
					lineHeight(chain.liberties[1])==0))
				{
					capturePoint=findCapture(location);
					if (capturePoint>1)
					{
						out.push(capturePoint);
					}
				}
			}
			return false;
		}
		// An opponent group in atari is captured at its liberty. The stone count is pushed with
		// it.
		if (chain.mark!=color)
		{
			out.push(chain.liberties[0],chain.stoneCount);
			return true;
		}
		captureAfterExtend=0;
		//Liberties of neighbouring groups in atari
		for (i=0;i<chain.neighborCount;i++)
		{
			if (chain.neighbors[i].libertyCount==1)
			{
				liberty=chain.neighbors[i].liberties[0];
				if (liberty!=chain.liberties[0])
				{
					out.push(liberty);
				}
			}
		}
		liberty=chain.liberties[0];
		extendLiberties=countLibertyKind(color,liberty);
		// Extending is pushed only if it gives at least two liberties. With exactly two and no
		// capture found, the extension is played and tested for a capture first.
		if (extendLiberties>1)
		{
			if (extendLiberties==2)
			{
				if (out.size()==0)
				{
					savedMoveCount=moveCount;
					playColor(liberty,color);
					captureAfterExtend=findCapture(liberty);
					undoTo(savedMoveCount);
				}
			}

			if (captureAfterExtend==0)
			{
				out.push(liberty);
			}
		}
		return true;
	}

	/**
	 * Removes all stones, groups and history.
	 */
	@Override
	public void clearBoard()
	{
		super.clearBoard();

		moveCount = 0;
		startMove = 0;
		if (captures != null)
		{
			Arrays.fill(captures, 0);
		}
		groupCount = 0;
		singleLibertyCount = 0;
		twoLibertyCount = 0;
		Arrays.fill(groupAt, null);

		if (positionHashes!=null)
		{
			positionHashes.clear();
		}
		colorToPlay = 1;
		opponent = 2;
		koPoint = 0;
		snapshot=null;
		resetPatterns();
		hash=initHash();
	}

	/**
	 * Marks the empty regions of a board with the colors bordering them
	 * (bit 1 &lt;&lt; color) and stones with 1 &lt;&lt; color.
	 *
	 * @param board The colors of the points.
	 * @param ownership Receives the marks; points already marked are skipped.
	 */
	public void computeOwnership(final byte[] board, final int[] ownership)
	{
		for (short point : sizeInfo.sequenceIndex)
		{
			if (ownership[point]==0)
			{
				byte color=board[point];
				if (color==0)
				{
					//First pass collects the bordering colors, second stores them
					fillRegion(board,0,point,ownership,
						fillRegion(board,0,point,ownership,1));
				}
				else
				{
					ownership[point]=1<<color;
				}
			}
		}
	}

	/**
	 * Marks the connected region of a color starting at a point.
	 *
	 * @return The bordering colors as bits 1 &lt;&lt; color.
	 */
	protected int fillRegion(final byte[] board, final int color,
		final int start, final int[] marks, final int mark)
	{
		int borders=0;
		int dir;
		int next;
		int found;
		byte value;

		marks[start]=mark;
		for (dir=0;dir<4;dir++)
		{
			next=start+neighborOffsets[dir];
			// The color is read from the given board, while this board's cells decide which points
			// are on the board.
			if (cells[next]>=0)
			{
				value=board[next];
				if (value==color)
				{
					if (marks[next]==mark)
					{
						continue;
					}
					found=fillRegion(board,color,next,marks,mark);
				}
				else
				{
					if (value<0)
					{
						continue;
					}
					found=1<<value;
				}
				borders|=found;
			}
		}
		return borders;
	}

	/**
	 * Counts the points owned by each color. Points bordered by both or
	 * neither color count for nobody.
	 *
	 * @param ownership Buffer receiving 1 or 2 for owned points, else 0.
	 * @param neutral Receives 1 for points owned by nobody (null ignores).
	 * @param komi Subtracted from the result.
	 * @return Twice the points of color 1 minus twice the points of color 2
	 * and minus <code>komi</code>.
	 */
	protected int countTerritory(final int[] ownership, final int[] neutral,
		final int komi)
	{
		int blackPoints=0;
		int whitePoints=0;
		int owner;
		boolean black;
		boolean white;

		computeOwnership(cells,ownership);
		for (short point : sizeInfo.sequenceIndex)
		{
			owner=ownership[point];
			if (owner!=0)
			{
				// Stones are marked too, so stones and surrounded empty points both count.
				black=(owner&2)!=0;
				white=(owner&4)!=0;
				if (black==white)
				{
					if (neutral!=null)
					{
						neutral[point]=1;
					}
					ownership[point]=0;
				}
				else if (black)
				{
					blackPoints++;
					ownership[point]=1;
				}
				else
				{
					whitePoints++;
					ownership[point]=2;
				}
			}
		}
		// Doubled counts let komi be given in half points. For example, 185 and 176 points with
		// komi 13 give 370-352-13 = 5.
		return blackPoints*2-(whitePoints*2+komi);
	}

	/**
	 * @return The point played <code>position</code> moves before the last
	 * one, or -1 if there is none.
	 */
	public final int getMoveFromEnd(final int position)
	{
		// A position of 0 gives the last move: with 10 moves, index 9.
		int index = moveCount - position - 1;
		if (index < 0)
		{
			return -1;
		}
		return movePoints[index];
	}

	/**
	 * @param atPos The move number.
	 * @return The point played (or -1 if not played yet).
	 */
	public final int getMoveAt(int atPos)
	{
		if (atPos<moveCount)
		{
			return movePoints[atPos];
		}
		return -1;
	}

	public final BoardPosition getPointAtMove(int atPos)
	{
		return positionOf(getMoveAt(atPos));
	}

	/**
	 * @return The number of passes at the end of the moves, at most 3.
	 */
	public int countInitialStones()
	{
		int i;
		for (i = 0; i<3; i++)
		{
			// Fewer moves give -1, which ends the count.
			if (getMoveFromEnd(i)!= 1)
			{
				return i;
			}
		}
		return 3;
	}

	/**
	 * Undoes moves until <code>moveTarget</code> moves remain.
	 *
	 * @see #undoMove()
	 */
	public void undoTo(final int moveTarget)
	{
		while (moveCount>moveTarget)
		{
			undoMove();
		}
	}

	public void verifyState()
	{
		checkHashes();
		checkGroups();
	}

	/**
	 * @return The board hash combined with the last (up to 3) moves since the
	 * start move and the player to move.
	 */
	public long computeHash(int nextToPlay)
	{
		long compoundValue=0L;
		int move;
		BoardPosition location;
		long singleValue;

		// Up to three recent moves since the start move are mixed in, weighted by the parity of
		// the move number, so equal stones reached differently hash apart. A pass adds 1.
		for (move=0;move<3&&moveCount-move>getStartMove();move++)
		{
			location=getPointAtMove(moveCount-move-1);
			singleValue=0;
			if (location.isBoard())
			{
				singleValue+=getPrecomputed(getIndex(location),
					colorWeight(moveCount-move-1));
			}
			else
			{
				//Passes count as 1
				singleValue+=1L;
			}
			compoundValue+=singleValue;
			compoundValue^=(compoundValue<<23);
			compoundValue^=(compoundValue>>17)^(compoundValue>>26);
		}
		return hash+ compoundValue+playTurnHash(nextToPlay);
	}

	protected void checkGroups()
	{
		int i, orderColors, group, backLink;
		Chain chain;
		Chain neighbor;
		Chain linked;

		for (i = 0; i<groupCount; i++)
		{
			chain = groupPool[i];
			for (orderColors = 0;orderColors<chain.stoneCount;orderColors++)
			{
			}

			for (orderColors = 0;
				 orderColors<chain.libertyCount;
				 orderColors++)
			{
			}

			for (orderColors = 0;orderColors<chain.stoneCount;orderColors++)
			{
			}

			for (group = 0; group<chain.neighborCount; group++)
			{
				neighbor=chain.neighbors[group];
				for (backLink = 0;
					 backLink<neighbor.neighborCount;
					 backLink++)
				{
					linked=neighbor.neighbors[backLink];
				}
			}
		}

		//Sorted lists
		for (i = 0; i<singleLibertyCount; i++)
		{
		}

		for (; i<twoLibertyCount; i++)
		{
		}

		for (; i<groupCount; i++)
		{
		}
	}

	protected void checkHashes()
	{
		for (short point : sizeInfo.sequenceIndex)
		{
		}
	}

	/**
	 * @return The number of moves played since the start move.
	 */
	public int getMoveNumber()
	{
		return moveCount-startMove;
	}

	/**
	 * @return The ko point, or null if there is none.
	 */
	public BoardPosition getLastPoint()
	{
		return isKoActive()?positionOf(koPoint):null;
	}

	/**
	 * Undoes the last move.
	 */
	public void undoMove()
	{
		int i, dir;
		int atPos, order;
		Chain chain, linked;
		BoardState.StoneLine line;

		moveCount--;
		snapshot= snapshots[moveCount];
		atPos= movePoints[moveCount];

		// The hash after the move is removed before popState brings back the hash from before it,
		// unless a pass kept the hash recorded by the previous move.
		if (atPos!=1 || moveCount==0 || moveHashes[moveCount-1]!=hash)
		{
			positionHashes.remove(hash);
		}
		//A pass changes no stones
		if (atPos== 1)
		{
			popState();
			return;
		}

		chain=groupAt[atPos];

		// A suicide move removed the mover's own groups, so they are put back in the mover's
		// color, which is opponent at this point.
		if ( snapshot.lastPassed)
		{
			//Suicide: put the removed stones back
			for (i = 0; i<snapshot.historyCount; i++)
			{
				line = snapshot.primaryLines[i];
				setColorAll(opponent,line.length,line.values);
			}
			for (i = 0; i<snapshot.historyCount; i++)
			{
				line = snapshot.primaryLines[i];
				createGroupFrom(line.length,line.values,
					opponent,colorToPlay);
			}
		}
		else
		{
			// A single-stone group is the new stone alone. Removing it gives its point back to the
			// opponent groups next to it.
			if (chain.stoneCount==1)
			{
				removeGroup(chain);
				removeCaptured(chain);
			}
			else
			{
				chain.removeStone(atPos);
				groupAt[atPos]=null;

				clearPoint(atPos);

				reattachNeighbours(atPos);

				// Two or more stored groups mean the move merged them. Each is rebuilt from its
				// stones, and then the merged group is dropped from the pool and unlinked from its
				// neighbours.
				if (snapshot.secondaryCount>=2)
				{
					//Rebuild the groups that were merged
					for (i = 0; i<snapshot.
						secondaryCount; i++)
					{
						line = snapshot.secondaryLines[i];
						createGroupFrom(line.length,line.values,
										opponent,colorToPlay);
					}
					removeGroup(chain);
					for (dir=0;dir<chain.neighborCount;dir++)
					{
						chain.neighbors[dir].removeNeighbor(chain);
					}
				}
				else
				{
					//Undo the links added by the move
					for (i = 0; i<4; i++)
					{
						order=atPos+neighborOffsets[i];
						if ( snapshot.flags[i])
						{
							if (cells[order]==0)
							{
								chain.removeLiberty(order);
								addGroup(chain);
							}
							else if (cells[order]== opponent)
							{
								linked=groupAt[order];
								linked.removeNeighbor(chain);
								chain.removeNeighbor(linked);
							}
						}
					}
				}
			}
		}
		//Put captured stones back
		if (!snapshot.lastPassed)
		{
			// All stones are colored before any group is rebuilt, so no restored stone is counted
			// as a liberty of its own group.
			for (i = 0; i<snapshot.historyCount; i++)
			{
				line = snapshot.primaryLines[i];
				setColorAll(colorToPlay,line.length,line.values);
			}
			for (i = 0; i<snapshot.historyCount; i++)
			{
				line = snapshot.primaryLines[i];
				createGroupFrom(line.length,line.values,
					colorToPlay,opponent);
			}
		}
		popState();

	} /* undoMove */

	/**
	 * Sets the color of stored stones.
	 *
	 * @param color The color to set.
	 * @param length The number of stones.
	 * @param values The stones.
	 */
	private void setColorAll(final int color,final int length,
			   final short[] values)
	{
		int i;
		short pos;

		for (i = 0; i<length; i++)
		{
			pos= values[i];
			cells[pos]= (byte) color;
			setPattern(pos,color);
		}
	}

	/**
	 * @return The color to play next.
	 */
	public int getNextColor()
	{
		return colorToPlay;
	}

	/**
	 * @return The hash of the board, the recent moves and the player to move.
	 */
	public long getHash()
	{
		return computeHash(colorToPlay);
	}

	@Override
	public long getTurnHash(int turnColor)
	{
		return hash+playTurnHash(turnColor);
	}

	public long getNextPlayerHash()
	{
		return hash+playTurnHash(colorToPlay);
	}

	@Override
	protected int resizeBoard(final int newX, final int newY)
	{
		if (newX!=sizeX ||
				   newY!=sizeY ||
			patterns==null)
		{
			layout=layoutFor(newX,newY,GoBoard.getArraySize(newX,newY));
			cells2=layout.cells;

			if (patterns==null||patterns.length<layout.stride)
			{
				patterns=new long[layout.stride];
			}
			//Six rows above and below the board are fully set
			long offsetMask=layout.fullMask;
			int y;
			for (y=0;y<6;y++)
			{
				patterns[y]= offsetMask;
				patterns[6+newY +y]= offsetMask;
			}
			resetPatterns();
		}
		return super.resizeBoard(newX,newY);
	}

	private void resetPatterns()
	{
		int y;
		long offsetMask = layout.clearMask;
		for (y = 0; y<sizeY; y++)
		{
			// Board rows get the padding points set and the board points empty.
			patterns[6+y]=offsetMask;
		}
	}

	public int getCaptures(int onColor)
	{
		return captures[onColor];
	}

	private static PatternLayout layoutFor(int xSize, int ySize, int max)
	{
		PatternLayout layout;
		WeakReference<PatternLayout> ref;
		BoardPosition size=BoardPosition.getPosition(xSize-1,ySize-1);
		// Layouts are shared by all boards of one size and must not be changed. Weak references
		// let unused layouts be collected.
		synchronized (positionCache)
		{
			ref = positionCache.get(size);
			layout=(ref!=null)?ref.get():null;
			if (layout==null)
			{
				layout=new PatternLayout();
				//Six padding rows on both sides
				layout.stride=ySize+6+6;
				//Each point is 2 bits wide, with six padding points on the left
				long emptyMask=(1L<<xSize*2)-1;
				layout.emptyMask=emptyMask<<6*2;
				layout.fullMask=(((long)1)<<(xSize*2+24))-1;
				layout.clearMask=~layout.emptyMask&layout.fullMask;
				layout.cells=new PointMask[max];
				int x,y,index;
				for (y=0;y<ySize;y++)
				{
					for (x=0;x<xSize;x++)
					{
						index = computeIndex(x,y,xSize,
							ySize);
						PointMask mask = new PointMask();
						layout.cells[index]=mask;
						mask.shift=(short)(x * 2+6*2);
						mask.bits=(3L<<mask.shift);
						mask.index=(short)(y+6);
					}
				}
				positionCache.put(size, new WeakReference<>(layout));
			}
			return layout;
		}
	}

	public void setMoveLimit(int moveLimit)
	{
		this.moveLimit = moveLimit;
	}

	public int getMoveLimit()
	{
		return moveLimit;
	}

	public short[] getMovePoints()
	{
		return movePoints;
	}

	public int getStartMove()
	{
		return startMove;
	}

	public void setStartMove(int startMove)
	{
		this.startMove = startMove;
	}

	public int getTotalMoves()
	{
		return moveCount;
	}

	/**
	 * Doubles the move buffers.
	 */
	protected void growArrays()
	{
		// The other buffers follow the new length of movePoints.
		movePoints = Arrays.copyOf(movePoints, movePoints.length*2);
		snapshots = Arrays.copyOf(snapshots, movePoints.length);
		moveHashes = Arrays.copyOf(moveHashes, movePoints.length);
	}

	public boolean isRepeated(long hash)
	{
		return hash==getHash()||hash==getNextPlayerHash();
	}

	public BoardPosition positionOf(int atPosition)
	{
		return BoardPosition.getPosition(getIndexX(atPosition),
			getIndexY(atPosition));
	}

	protected String describeKo()
	{
		return getLastPoint()!=null?getLastPoint().toString():"-";
	}

	@Override
	protected void allocateArrays(int atSize)
	{
		super.allocateArrays(atSize);

		changed=new boolean[atSize];
		// There is at most one group per point.
		groupPool=new Chain[sizeX*sizeY];
		groupAt=new Chain[atSize];
	}

	/**
	 * @param color The color to play.
	 * @param position The position to check.
	 * @return True if a stone there would have no liberty and capture nothing.
	 */
	@Override
	public boolean isSuicideMove(int color,int position)
	{
		Chain chain;
		int neighbor;

		for (neighbor=0;neighbor<4;neighbor++)
		{
			// One empty neighbour is enough to avoid suicide. Points without a group are skipped.
			if (cells[position+neighborOffsets[neighbor]]== 0)
			{
				return false;
			}
			chain=groupAt[position+neighborOffsets[neighbor]];
			if (chain==null)
			{
				continue;
			}
			if (chain.mark==color)
			{
				//Connects to a group with another liberty
				if (chain.libertyCount>1)
				{
					return false;
				}
			}
			else if (chain.libertyCount== 1)
			{
				//Captures an enemy group
				return false;
			}
		}

		return true;
	}

	/**
	 * Counts the distinct liberties a stone played at a point would have,
	 * stopping at 3.
	 *
	 * @param color The color to play.
	 * @param point The point.
	 * @return 0 if the point is not legal, else 1, 2 or 3 for more.
	 */
	public final int countLibertyKind(int color, final int point)
	{
		int j, oldJ, s, g, r, i, next;
		short chT2;
		Chain chain;

		if (!isLegalPoint(color, point))
		{
			return 0;
		}

		r=0;
		// r and oldJ hold the first two distinct liberties found. A third distinct one returns 3
		// at once.
		oldJ=0;
		for (j = 0; j<4; j++)
		{
			i=point+neighborOffsets[j];
			if (cells[i]== 0)
			{
				if (r>0&&r!=i)
				{
					if (oldJ>0&&oldJ!=i)
					{
						return 3;
					}
					oldJ=i;
				}
				else
				{
					r=i;
				}
			}
			else if (cells[i]==color)
			{
				chain=groupAt[i];
				//Liberties of the own group joined
				for (s = 0; s<chain.libertyCount; s++)
				{
					chT2=chain.liberties[s];
					if (chT2==point)
					{
						continue;
					}

					if (r>0&&r!=chT2)
					{
						if (oldJ>0&&oldJ!=chT2)
						{
							return 3;
						}
						oldJ=chT2;
					}
					else
					{
						r=chT2;
					}
				}
			}
			else if (cells[i]>0)
			{
				chain=groupAt[i];
				if (chain.libertyCount==1)
				{
					//Captured group frees its points
					if (r>0&&r!=i)
					{
						if (oldJ>0&&oldJ!=i)
						{
							return 3;
						}
						oldJ=i;
					}
					else
					{
						r=i;
					}

					// Stones freed by a capture also become liberties when an own stone next to
					// them belongs to a group touching the point.
					if (chain.stoneCount>1)
					{
						for (s = 0; s<chain.stoneCount; s++)
						{
							chT2=chain.stones[s];
							if (chT2==i)
							{
								continue;
							}
							//Freed stone point next to a group touching the point
							for (g = 0; g<4; g++)
							{
								next=chT2+neighborOffsets[g];
								if (this.cells[next]==color&&touchesGroup(point,
									groupAt[next]))
								{
									if (r>0&&r!=chT2)
									{
										if (oldJ>0&&oldJ!=chT2)
										{
											return 3;
										}
										oldJ=chT2;
									}
									else
									{
										r=chT2;
									}
									break;
								}
							}
						}
					}
				}
			}
		}

		if (r!=0)
		{
			return oldJ!=0 ? 2 :
					   1;
		}

		return 0;
	}

	/**
	 * @return {@link #countLibertyKind(int, int)} for the next color.
	 */
	public final int countNextLibertyKind(final int point)
	{
		return countLibertyKind(colorToPlay, point);
	}

	/**
	 * @return The number of stones of the group the next color would form by
	 * playing at the point.
	 */
	public int libertiesAfter(int atPosition)
	{
		int libCount;
		Chain[] cis = new Chain[4];
		Chain last;
		int i,j,points;

		// 1 counts the played stone. Neighbouring groups of 3 and 2 stones give 6.
		libCount=1;
		points=0;
		for (i=0;i<4;i++)
		{
			if (cells[atPosition+neighborOffsets[i]]==colorToPlay)
			{
				last=groupAt[atPosition+neighborOffsets[i]];
				for (j=points-1;j>=0;j--)
				{
					if (last==cis[j])
					{
						break;
					}
				}
				//Count each group once
				if (j<0)
				{
					libCount+=last.stoneCount;
					cis[points++]=last;
				}
			}
		}

		return libCount;
	}

	public RuleSet getRules()
	{
		return rules;
	}

	public RuleSet getRulesRef()
	{
		return rules;
	}

	public void setRules(final RuleSet rules)
	{
		this.rules = rules;
	}

	/**
	 * @return True if the point or a point next to it has been marked as
	 * changed.
	 */
	public final boolean hasMarkedNeighbour(final int point)
	{
		for (int j = 4; j>=0; j--)
		{
			if (changed[neighborOffsets[j]+point])
			{
				return true;
			}
		}
		return false;
	}

	public boolean isKoActive()
	{
		// This leaves out 0, -1 after a multi-stone capture, and 1, the pass point.
		return koPoint>1;
	}

	/**
	 * Checks if the next color may play at the point.
	 */
	public boolean isLegalMove(final int point)
	{
		return isLegalPoint(colorToPlay, point);
	}

	/**
	 * @return True if the next color may play at the point and it would have
	 * at least two distinct liberties.
	 */
	public final boolean hasTwoLiberties(final int point)
	{
		int first=0;
		int dir, s, g, neighbor, next;
		short liberty;
		short stone;
		Chain chain;

		if (!isLegalMove(point))
		{
			return false;
		}
		for (dir=0;dir<4;dir++)
		{
			neighbor=point+neighborOffsets[dir];
			if (cells[neighbor]==0)
			{
				if (first>0&&first!=neighbor)
				{
					return true;
				}
			}
			else if (cells[neighbor]==colorToPlay)
			{
				chain=groupAt[neighbor];
				for (s=0;s<chain.libertyCount;s++)
				{
					liberty=chain.liberties[s];
					if (liberty!=point)
					{
						if (first>0&&first!=liberty)
						{
							return true;
						}
						first=liberty;
					}
				}
				// An own group's liberties are checked in its loop and do not set first from the
				// neighbour point.
				continue;
			}
			else
			{
				if (cells[neighbor]!=opponent)
				{
					continue;
				}
				chain=groupAt[neighbor];
				if (chain.libertyCount!=1)
				{
					continue;
				}
				if (first>0&&first!=neighbor)
				{
					return true;
				}
				if (chain.stoneCount>1)
				{
					for (s=0;s<chain.stoneCount;s++)
					{
						stone=chain.stones[s];
						if (stone!=neighbor)
						{
							for (g=0;g<4;g++)
							{
								next=stone+neighborOffsets[g];
								if (cells[next]==colorToPlay&&
									touchesGroup(point,groupAt[next]))
								{
									return true;
								}
							}
						}
					}
				}
			}
			first=neighbor;
		}
		return false;
	}

	public boolean isLegalAt(final BoardPosition position)
	{
		return isValidMove(getIndex(position));
	}

	/**
	 * Checks whether the other color could play at a position by passing,
	 * checking and undoing the pass.
	 */
	public boolean isLegalForOpponent(final BoardPosition position)
	{
		// Passing makes the other color the one to move. The pass is then undone.
		playPosition(BoardPosition.PASS);
		boolean legal=isLegalAt(position);
		undoMove();
		return legal;
	}

	/**
	 * Checks if the next color may play at a point under the suicide and ko
	 * rules, including repetition of earlier positions.
	 */
	public boolean isValidMove(int j)
	{
		long compound;
		int libCount,groupNeighbor;
		Chain chain;

		if (1 == j)
		{
			return true;
		}

		if (cells[j]!=0)
		{
			return false;
		}
		//Hash after the move, without captured groups
		compound=getPrecomputed(j,colorToPlay);
		resetVisitStamps();
		visitCounter++;
		libCount=1;
		for (int neighbor=0;neighbor<4;neighbor++)
		{
			groupNeighbor=j+neighborOffsets[neighbor];
			if (cells[groupNeighbor]==0)
			{
				libCount=0;
			}
			else if (cells[groupNeighbor]==colorToPlay)
			{
				if (libCount!=0 && groupAt[groupNeighbor].libertyCount>1)
				{
					libCount=0;
				}
			}
			else if (cells[groupNeighbor]==opponent)
			{
				chain = groupAt[groupNeighbor];
				if (chain.libertyCount== 1)
				{
					if (visitStamps[chain.anchor]< visitCounter)
					{
						visitStamps[chain.
							anchor]= visitCounter;
						for (int p = chain.stoneCount-1; p>=0; p--)
						{
							compound-=getPrecomputed(
								chain.stones[p],opponent);
						}
						libCount=0;
					}
				}
			}
		}
		//Suicide: the own groups next to the point are removed too
		if (libCount!=0)
		{
			if (rules.getSuicideRule()== 1)
			{
				return false;
			}
			for (int neighbor=0;neighbor<4;neighbor++)
			{
				if (cells[j+neighborOffsets[neighbor]]==colorToPlay)
				{
					chain=groupAt[j+neighborOffsets[neighbor]];
					if (visitStamps[chain.anchor]>= visitCounter)
					{
						continue;
					}
					visitStamps[chain.anchor]= visitCounter;

					for (int p = chain.stoneCount - 1;p>=0;p--)
					{
						compound-=getPrecomputed(chain.stones[p],
							colorToPlay);
					}
				}
			}
		}

		if (rules.getKoRule()!= 0)
		{
			if (j == koPoint)
			{
				return false;
			}
			//Other rules than 1 also forbid repeating earlier positions
			if (rules.getKoRule()!= 1)
			{
				return !(positionHashes.
					contains(hash+ compound));
			}
		}
		return true;
	}

	@Override
	public void makeMove(int color, int x, int y)
	{
		playColor(getIndex(x, y), color);
	}

	@Override
	public String toString()
	{
		StringBuilder builder=new StringBuilder();
		builder.append("\n");
		int x,y;
		for (y=0;y<sizeY;y++)
		{
			for (x=0;x<sizeX;x++)
			{
				switch (getMoveColor(x,y))
				{
					case 1:
						builder.append(" #");
						break;
					case 2:
						builder.append(" O");
						break;
					case 0:
						// An empty point where the next color may not play is shown as "-".
						builder.append(isValidMove(getIndex(x,y)) ? " ." : " -");
						break;
					default:
						builder.append(" ?");
				}
			}
			builder.append("\n");
		}
		return builder.toString();
	}

	protected static class PatternLayout
	{
		/**
		 * Number of pattern rows.
		 */
		int stride;

		long emptyMask;

		long clearMask;

		long fullMask;

		PointMask[] cells;
	}

	protected static class PointMask
	{
		/**
		 * The bits of the point within its row.
		 */
		long bits;

		/**
		 * The bit shift of the point within its row.
		 */
		short shift;

		/**
		 * The row of the point.
		 */
		short index;
	}
}
