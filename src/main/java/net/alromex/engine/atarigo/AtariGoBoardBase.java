package net.alromex.engine.atarigo;

import java.util.Arrays;

import go.board.Chain;
import go.board.GoBoard;
import go.board.RuleSet;

import net.alromex.engine.montecarlo.Simulation;
import net.alromex.engine.montecarlo.UCTBoard;

/**
 * Common base of the Atari Go boards: the simulation policy and the candidate moves for the tree.
 */
public abstract class AtariGoBoardBase extends UCTBoard {
	// Rule flags, in the order used by copyFlagsTo() and loadFlags()
	protected boolean enableAtariChainMoves = true;
	protected boolean enableCaptureCandidates = true;
	protected boolean enableEscapeMoves = true;
	protected boolean enableFirstColorChainMoves = true;
	protected boolean enableSecondColorChainMoves = true;
	protected boolean enableNeighbourMoves = true;
	protected boolean enableConnectMoves = true;

	protected boolean enableCountMoves = true;

	protected boolean enableCandidateCount = true;

	protected boolean enableExtraRuleO = true;
	protected boolean enableExtraRuleP = true;
	protected boolean enableExtraRuleQ = true;
	// Simulation: prefer other moves to filling one-point eyes
	protected boolean enableExtraRuleR = true;

	/**
	 * Number of captured stones a player may give up; the thresholds are computed from it.
	 */
	protected int moveLimit2 = 0;

	// Maximum number of captured stones that one player can allow, for black and for white.
	// When any of these are negative, it means that player has lost.
	protected int[] thresholds = new int[3];

	// The last move chosen by the simulation policy was a save move
	private boolean lastWasDefence = false;

	protected int[] candidateBuffer = new int[sizeX * sizeY];

	/**
	 * Weights for the random checks of the simulation move types, see {@link #passesWeightedCheck(int)};
	 * values above 255 always pass. Index 6 is returned by {@link #getMoveCount()}.
	 * <pre>
	 * 0		{@link #findLadderMove()}
	 * 2		neighbours of getMoveFromEnd(1)
	 * 3		{@link #findSaveMove(int)}
	 * 4		{@link #findFirstAtariTarget()}
	 * 5		{@link #findSecondAtariTarget()}
	 * </pre>
	 */
	protected final int[] pointValues = new int[]
	   { 200,  240,  225,  230,  210,  245,    0   };

	// Parameters returned by getWinRates()
	protected final double[] weights = new double[] { 0.3, 20,   0.45 };

	
	/** Buffer for storing pointers to previously visited chains. */
	private final Chain[] chainBuffer = new Chain[4];

	/**
	 * Sums the stones of the distinct chains of the given color next to emptyIdx that have one liberty.
	 */
	private int sumAdjacentChainLiberties(int playerMark, int emptyIdx) {
	
		// chainBuffer needs only four slots because a point has four neighbours. Each distinct
		// chain is stored once, so a chain touching emptyIdx on two sides is counted once.
		int chains = 0, i, d, index;
		Chain chain;

		int sum = 0;
		for(d = 0 ; d < 4 ; ++d) {
			index = emptyIdx + neighborOffsets[d];
			chain = groupAt[index];
	
			if(chain == null || chain.mark != playerMark || chain.libertyCount != 1) continue;

			// Example: a 3-stone chain touching on two sides plus a lone stone gives 4, not 7.
			for(i = chains - 1; i >= 0 ; --i) {
				if(chainBuffer[i] == chain) break; // Chain present, continue
			}
			if(i < 0) { // Chain not present, store at end
				chainBuffer[chains++] = chain;
			
				if(chain.libertyCount == 1)
					sum += chain.stoneCount;
			}
		}
		return sum;
	}


	/**
	 * A shorter array keeps its entries; later flags are left out.
	 */
	private void setFlag(boolean[] flags, int i, boolean value) {
		if(flags.length > i)
			flags[i] = value;
	}

	/**
	 * The index order must match loadFlags() and BoardState.flags (13 entries).
	 */
	private void copyFlagsTo(boolean ... flags) {
		setFlag(flags, 0, enableAtariChainMoves );
		setFlag(flags, 1, enableCaptureCandidates );
		setFlag(flags, 2, enableEscapeMoves );
		setFlag(flags, 3, enableFirstColorChainMoves );
		setFlag(flags, 4, enableSecondColorChainMoves );
		setFlag(flags, 5, enableNeighbourMoves );
		setFlag(flags, 6, enableConnectMoves );
		setFlag(flags, 7, enableCountMoves );
		setFlag(flags, 8, enableCandidateCount );
		setFlag(flags, 9, enableExtraRuleO );
		setFlag(flags, 10, enableExtraRuleP );
		setFlag(flags, 11, enableExtraRuleQ );
		setFlag(flags, 12, enableExtraRuleR );
	}

	private boolean passesWeightedCheck(int ruleIndex) {
		// A weight above 255 always passes; otherwise the outcome is left to rng.nextChance with
		// the weight.
		if(pointValues[ruleIndex] > 0xFF) // Check disabled
			return true;
		else
			return rng.chance(pointValues[ruleIndex]);
	}


	/**
	 * Priority order: game-ending capture, defence of own atari chains, double atari, atari
	 * targets, save move, ladder, neighbours of recent moves, then a random move. Returns -1 when
	 * nothing is found.
	 */
	private int chooseNextMove() {
		int index, ladderIdx, tmp, chainIdx, capSizeLimit, saveIdx;

		// thresholds[c] is how many more stones color c may lose, so a capture larger than the
		// opponent's allowance ends the game and is tried first.
		capSizeLimit = thresholds[opponent];
		index = findEscapeMove(capSizeLimit);
		if(index > 0) {
			colorCounts[colorToPlay] = moveCount;
			return index;
		}

		capSizeLimit = thresholds[colorToPlay];
		
		// PART 1: Attack
		int candidates = collectCandidates(candidateBuffer, capSizeLimit);
		if(candidates > 0) {
			// A single candidate needs no random draw.
			if(candidates == 1) return candidateBuffer[0];
		
			colorCounts[colorToPlay] = moveCount;
			return candidateBuffer[rng.nextInt(candidates)];
		}
		else {
			colorCounts[colorToPlay] = moveCount;
		}

		index = findDoubleAtariMove(thresholds[opponent]);
		if(index > 0)
			return index;

		// Only tried while the opponent still has a positive allowance.
		if(thresholds[opponent] > 0 && passesWeightedCheck(4)) { // random, not to be too predictable
			index = findFirstAtariTarget();
			if(index > 0 && isSafeToPlay(index)) {
				lastWasDefence = false;
				return index;
			}
		}
		if(thresholds[colorToPlay] > 0 && passesWeightedCheck(5)) { // random, not to be too predictable
			index = findSecondAtariTarget();
			if(index > 0 && isSafeToPlay(index)) {
				lastWasDefence = false;
				return index;
			}
		}
					
		// PART 2: Ensure safety
		index = getMoveFromEnd(0);
		// After a save move the next save is tried without the random check, so a defence is
		// continued.
		if(lastWasDefence || passesWeightedCheck(3)) { // randomly forget to save (blunder)
			saveIdx = findSaveMove(index);
			if(saveIdx > 0 && hasTwoLiberties(saveIdx)) {
				lastWasDefence = true;
				return saveIdx;
			}
		}
		lastWasDefence = false; // New tactical choice -> reset save move

		if(passesWeightedCheck(0)) { // random, not to be too predictable
			ladderIdx = findLadderMove();
			if(ladderIdx > 0 && isSafeToPlay(ladderIdx) )
				return ladderIdx;
		}
		
		if(index != 1) {
			// Compute candidates for index
			tmp = collectFreeNeighbors(index, colorToPlay, candidateBuffer);
			if(tmp > 0) {
				index = tmp == 1 ? candidateBuffer[0] : candidateBuffer[rng.nextInt(tmp)];
				if(isSafeToPlay(index))
					return index;
			}
		}
		index = getMoveFromEnd(1);
		if(index > 0 && index != 1 && passesWeightedCheck(2)) {
			// Compute candidates for index
			tmp = collectFreeNeighbors(index, colorToPlay, candidateBuffer);
			if(tmp > 0) {
				index = tmp == 1 ? candidateBuffer[0] : candidateBuffer[rng.nextInt(tmp)];
				if(isSafeToPlay(index))
					return index;
			}
		}
		
		// Random safe move next to a stone; an eye shape is kept only as a fallback
		index = -1;
		// The first safe point next to a stone is kept in index; an eye-shaped point is returned
		// only if no other safe point turns up.
		for(tmp = 0; ; tmp++) {
			chainIdx = selectRandomEmptyCell(tmp);
			if(chainIdx < 0) break;
			
			if(hasMarkedNeighbour(chainIdx) && isSafeToPlay(chainIdx)) {

				if(index < 0)
					index = chainIdx;
				// EXTRA RULE R: eye detection
				if(!enableExtraRuleR || !isEyeShape(chainIdx))
					return chainIdx;
			}
		}

		restoreEmptyCount();

		// With -1, recordSimulation counts the game as won by the opponent.
		return index > 0 ? index : -1;
	}


	/**
	 * Missing entries, or a null array, turn the remaining rules on.
	 */
	private void loadFlags(boolean ... flags) {
		enableAtariChainMoves = flagOrDefault(flags, 0);
		enableCaptureCandidates = flagOrDefault(flags, 1);
		enableEscapeMoves = flagOrDefault(flags, 2);
		enableFirstColorChainMoves = flagOrDefault(flags, 3);
		enableSecondColorChainMoves = flagOrDefault(flags, 4);
		enableNeighbourMoves = flagOrDefault(flags, 5);
		enableConnectMoves = flagOrDefault(flags, 6);
		enableCountMoves = flagOrDefault(flags, 7);
		enableCandidateCount = flagOrDefault(flags, 8);
		enableExtraRuleO = flagOrDefault(flags, 9);
		enableExtraRuleP = flagOrDefault(flags, 10);
		enableExtraRuleQ = flagOrDefault(flags, 11);
		enableExtraRuleR = flagOrDefault(flags, 12);
	}

	private boolean flagOrDefault(boolean[] flags, int i) {
		return flags != null && flags.length > i ? flags[i] : true;
	}

	/**
	 * Fills the candidate buffer with the first kind of tree candidates and returns their count.
	 */
	public int fillCaptureCandidates() {
		if(!enableCountMoves)
			return 0;
		// A game-ending capture is returned alone, so the node gets a single child.
		int index = findEscapeMove(thresholds[opponent]);
		if(index > 0) {
			candidateBuffer[0] = index;
			return 1;
		}
		return collectCandidates(candidateBuffer, thresholds[colorToPlay]);
	}
	

	/**
	 * Fills the candidate buffer with the move of {@link #findDoubleAtariMove(int)}, if any, and returns the count.
	 */
	public int fillExtraCandidates() {
		int doubleAtariMove = findDoubleAtariMove(thresholds[opponent]);
		if(doubleAtariMove > 0) {
			candidateBuffer[0] = doubleAtariMove;
			return 1;
		}
		return 0;
	}

	
	/**
	 * Fills the candidate buffer with the free neighbours of getMoveFromEnd(playerIndex) and returns their count.
	 */
	public int countCandidatesFor(int playerIndex) {
		int stoneCount;
		if(!enableCandidateCount)
			return 0;

		// stoneCount holds the board index of the recent move.
		stoneCount = getMoveFromEnd(playerIndex);
		if(stoneCount > 0 && stoneCount != 1) {
			return collectFreeNeighbors(stoneCount, colorToPlay, candidateBuffer);
		}
		return 0;
	}
	
	/**
	 * Exports the rule flags, point values and win rates. */
	public BoardState snapshot() {
		BoardState b = new BoardState();
		copyFlagsTo(b.flags);
		// Values are copied, so the snapshot does not share the board's arrays. The lengths match
		// BoardState: 7 ints, 3 parameters.
		System.arraycopy(getPointValues(), 0, b.ints, 0, pointValues.length);
		System.arraycopy(getWinRates(), 0, b.parameters, 0, weights.length);
		return b;
	}


	/**
	 * For a chain with two liberties at selectedIdx, returns one of its liberties when the other
	 * liberty has few free surroundings. Returns -1 when nothing is found or a neighbour chain is in atari.
	 */
	protected int findSaveMove(int selectedIdx) {
		short bestLiberty = -1;
		if(selectedIdx < 0)
			return -1;
		if(!enableConnectMoves)
			return -1; // No save moves
		
		int libs, i, d;
		Chain chain;
		short liberty1, liberty2;
		int freeNeighbors;
		boolean anotherAtari;
		int ptr;

		chain = groupAt[selectedIdx];
		// Only a chain with exactly two liberties is considered.
		if(chain != null && chain.libertyCount == 2) {
			// No save move while a neighbour chain is in atari
			anotherAtari = false;
			for(i = 0 ; i < chain.neighborCount ; ++i) {
				if(chain.neighbors[i].libertyCount == 1) {
					anotherAtari = true;
					break;
				}
			}
			if(anotherAtari)
				return -1; // No save moves
			
			for(i = 0 ; i < 2 ; ++i) {
				liberty1 = chain.liberties[i];
				liberty2 = chain.liberties[1-i];
				
				// Free points next to liberty1, plus the extra liberties of neighbouring opponent chains
				freeNeighbors = 0;
				// Counting stops at 3 because only fewer than 3 matters below.
				for(d = 0 ; d < 4 && freeNeighbors < 3 ; ++d) {
					ptr = liberty1 + neighborOffsets[d];
					if(ptr == liberty2) continue; // The other liberty doesn't count (obviously)
					
					if(cells[ptr] == 0) freeNeighbors++;
					else if(cells[ptr] == opponent) {
	
						// An opponent chain adds its liberties beyond the shared one.
						libs = groupAt[ptr].libertyCount;
						if(libs > 1 && groupAt[ptr] != chain)
							freeNeighbors += libs - 1;
					}
				}
				if(freeNeighbors < 3 && hasTwoLiberties(liberty2)) { // Found it
					// The first match is always taken and a second replaces it with chance 1/2, so
					// each of the two is equally likely.
					if(bestLiberty < 0 || rng.nextBoolean()) { // Pick one of the two at random
						bestLiberty = liberty2;
					}
				}
			}
		}

		return bestLiberty;
	}


	/**
	 * For the player's chains in atari whose loss would take more than capSizeLimit stones, collects
	 * the captures of neighbouring opponent chains in atari and, when there is none or the escape
	 * keeps the loss below the limit, the escape point. Returns the number of moves written.
	 */
	protected final int collectCandidates(int[] outCandidates, int capSizeLimit) {
		
		if(!enableCaptureCandidates)
			return 0; // Feature toggle: skip all processing and return 0
		
		Chain chain, other;
		short index, freeIndex;
		int total, i, l;

		int candidateIdx = 0, foundOwn;
		// The stamps keep capture and escape points from being added twice when several own chains
		// share them.
		resetVisitStamps();
		++visitCounter;
		// groupPool holds the one-liberty chains first, indices [0, singleLibertyCount), then the
		// two-liberty chains up to twoLibertyCount.
		for(i = 0 ; i < singleLibertyCount; i++) {
			chain = groupPool[i];
			if(chain.mark != colorToPlay) continue;
			
			// Last liberty of an own chain in atari
			freeIndex = chain.liberties[0];
			// Stones lost with the adjacent own chains in atari
			total = sumAdjacentChainLiberties(colorToPlay, freeIndex);
			// Example: allowance 2 with atari chains of 2 and 1 stones on this liberty gives 3 >
			// 2, so the chain must be defended.
			if(total > capSizeLimit) {
				foundOwn = 0;
				// First capture the neighbours in atari
				for(l = 0 ; l < chain.neighborCount ;l++) {
					other = chain.neighbors[l];
					
					if(other.libertyCount == 1) {// Opponent neighbour
						// Stamped by anchor so an opponent chain next to several own chains is
						// added once.
						if(visitStamps[other.anchor] >= visitCounter)
							continue;
						visitStamps[other.anchor] = visitCounter;

						index = other.liberties[0];
						if(isLegalMove(index)) {
							outCandidates[candidateIdx++] = index;
							foundOwn = 1;
						}
					}
				}
				
				// libertyCountAfter is 0 when the extended chain keeps two or more liberties, so a
				// real escape passes whenever the limit is positive.
				if(foundOwn == 0 || libertyCountAfter(freeIndex) < capSizeLimit) {
					// LOW PRIORITY CANDIDATES - Escape in stead of capture
					if(visitStamps[freeIndex] < visitCounter){
						visitStamps[freeIndex] = visitCounter;
						if(isLegalMove(freeIndex))
							outCandidates[candidateIdx++] = freeIndex;
					}
				}

			}
		}
		return candidateIdx;
	}


	/**
	 * Returns the liberty of a random opponent chain in atari, or -1.
	 */
	protected final int findFirstAtariTarget() {
		int oppSingleLibertyChainCount;
		if(!enableFirstColorChainMoves)
			return -1;

		oppSingleLibertyChainCount = 0;
		for(int i = 0; i < singleLibertyCount; i++) {
			if(groupPool[i].mark == opponent)
				oppSingleLibertyChainCount++;
		}
	
		if(oppSingleLibertyChainCount == 0)
			return -1;
		else {
			// Two passes: count the matching chains, then walk to the randomly chosen one.
			// Example: 3 chains and a draw of 1 return the second one.
			int ptr = oppSingleLibertyChainCount > 1 ? rng.nextInt(oppSingleLibertyChainCount) : 0;
			for(int i = 0; i < singleLibertyCount; i++) {
				Chain c = groupPool[i];
				if(c.mark != opponent)
					continue;
				if(--ptr < 0) return c.liberties[0];
			}
			return -1; // Will always find the chain to return
		}
	}

	/**
	 * Returns the liberty of a random chain of the player in atari, or -1.
	 */
	protected final int findSecondAtariTarget() {
		int oppSingleLibertyChainCount;
		if(!enableSecondColorChainMoves)
			return -1;

		// Counts the player's own chains, not the opponent's.
		oppSingleLibertyChainCount = 0;
		for(int i = 0; i < singleLibertyCount; i++) {
			if(groupPool[i].mark == colorToPlay)
				oppSingleLibertyChainCount++;
		}
	
		if(oppSingleLibertyChainCount == 0)
			return -1;
		else {
			int ptr = oppSingleLibertyChainCount > 1 ? rng.nextInt(oppSingleLibertyChainCount) : 0;
			for(int i = 0; i < singleLibertyCount; i++) {
				Chain c = groupPool[i];
				if(c.mark != colorToPlay)
					continue;
				if(--ptr < 0) return c.liberties[0];
			}
			return -1; // Will always find the chain to return
		}
	}

	
	/**
	 * Picks at random a point that is a liberty of two opponent chains with two liberties
	 * and has a safe liberty; -1 if there is none.
	 */
	protected final int findLadderMove() {
		int randIndex = 0;
		int index = -1;
		int l;
		short freeIndex;
		Chain chain;
		if(!enableNeighbourMoves)
			return -1;
		
		resetVisitStamps();
		++visitCounter;
		for(int i = singleLibertyCount; i < twoLibertyCount ; i++) {
			chain = groupPool[i];
			if(chain.mark != opponent) continue;
			for(l = 0; l < 2; l++) {
				freeIndex = chain.liberties[l];
				// Two liberties of one chain always differ, so a second visit means the point is
				// shared by two opponent chains.
				if(visitStamps[freeIndex] < visitCounter) {
					// First visit: only mark the point
					visitStamps[freeIndex] = visitCounter;
				}
				else if(hasTwoLiberties(freeIndex)) {
					// Shared liberty: pick uniformly among the candidates
					++randIndex;
					// The k-th candidate replaces the choice with chance 1/k, so with 3 candidates
					// each is kept with chance 1/3.
					if(index < 0 || rng.nextInt(randIndex) == 0) {
						index = freeIndex;
					}
				}
			} // End for l
		}

		return index;
	}

	
	/**
	 * For an opponent chain with two liberties and more than capSizeLimit stones, returns one
	 * liberty when the other liberty has few free surroundings and the move is safe and legal; else -1.
	 */
	protected int findDoubleAtariMove(int capSizeLimit) {
		
		if(!enableAtariChainMoves)
			return -1;

		int index = -1;
		Chain chain, other;
		short freeIndex, extraFreeIndex;
		int capSize2, i, d;

		for(i = singleLibertyCount; i < twoLibertyCount; i++) {
			chain = groupPool[i];
			
			if(chain.mark != opponent) continue;
			// Only chains whose capture would exceed the opponent's allowance.
			if(chain.stoneCount > capSizeLimit)
			{
				// find the 2 liberties
				for(d = 0; d < 2; ++d)
				{
					freeIndex = chain.liberties[d];
					extraFreeIndex = chain.liberties[1 - d];
					capSize2 = 0;
					// capSize2 counts empty points around freeIndex, plus the extra liberties of
					// joining opponent chains. Reaching 2 means the chain can run, so the count
					// stops there.
					for(int dd = 0 ; dd < 4 ; ++dd) {
						index = freeIndex + neighborOffsets[dd];
						if(index == extraFreeIndex) continue; // The other liberty doesn't count (obviously)
						
						if(cells[index] == 0) capSize2 +=1;
						else if(cells[index] == opponent) {
							other = groupAt[index];
							if(other != chain && other.libertyCount > 1) // We don't count immediate atari neighbours
								capSize2 += other.libertyCount - 1;
						} // End else if other
						if(capSize2 >= 2)
							break;
					}
					if(capSize2 < 2) {
						if( hasTwoLiberties(extraFreeIndex) && isLegalMove(extraFreeIndex) )
							return extraFreeIndex;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the liberty of an opponent chain in atari when capturing it, together with the adjacent
	 * opponent chains in atari, takes more than capSizeLimit stones; else -1.
	 */
	protected final int findEscapeMove(int capSizeLimit) {
		int index = -1;
		int capSize;
		Chain chain;
		short freeIndex;
		
		if(!enableEscapeMoves)
			return -1;

		for(int i = 0; i < singleLibertyCount; i++) {
			chain = groupPool[i];
			
			if(chain.mark != opponent) continue;
			index = chain.liberties[0];

			if(!isLegalMove(index)) continue;
			
			// All opponent atari chains on this liberty are captured together, so their sizes are
			// summed. Example: limit 2 with chains of 2 and 1 stones gives 3 > 2.
			capSize = sumAdjacentChainLiberties(opponent, index);
			
			if(capSize > capSizeLimit) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * True when no opponent stone and at most one empty point are among the 8 neighbours,
	 * and the rest are the player's stones or other (non-empty) cells.
	 */
	public boolean isEyeShape(int emptyIdx) {
		int opp, unk, diff, d, index;
		
		opp = 0; unk = 0;
		diff = 0;
		for(d = 0; d < 8; ++d) {
			index = emptyIdx + neighborOffsets8[d];
			if(cells[index] == opponent) return false;
			
			if(cells[index] == 0) {
				unk++;
				if(unk > 1) return false;
			}
			else if(cells[index] == colorToPlay) diff++;
			else opp++;
		}
		// Example: an edge point with 5 own stones and 3 other cells is an eye, and so is a centre
		// point with 7 own stones and 1 empty. An edge point with an empty neighbour has diff
		// below 7 and fails.
		return opp + diff == 8 || diff >= 7;
	}

	
	/**
	 * thresholds stay 0 until copyBoard() or playRandomMove() sets them.
	 */
	AtariGoBoardBase(RuleSet rules, int sizeX, int sizeY, int moveLimit) {
		super(rules, sizeX, sizeY);
		ensurePatternLoaded();
		this.moveLimit2 = moveLimit;
	}


	AtariGoBoardBase(AtariGoBoardBase board) {
		super(board.getRulesRef(), board.sizeX, board.sizeY);
		ensurePatternLoaded();
		// Only the limit is taken from board; flags, weights and stones are not copied here.
		moveLimit2 = board.moveLimit2;
	}

	public int[] getPointValues() {
		return pointValues;
	}

	public boolean isSafeToPlay(int emptyIdx) {
		// Libertycountafter is 0 for a chain keeping two liberties. Example: with allowance 1,
		// extending a 2-stone atari chain into 3 stones with one liberty gives 3 > 1, so the move
		// is not safe.
		return isLegalMove(emptyIdx) && libertyCountAfter(emptyIdx) <= thresholds[colorToPlay];
	}

	/**
	 * Plays a move at the given coordinates. */
	public int tryPlay(int x, int y) {
		return playMove(getIndex(x, y), true);
	}


	@Override
	public boolean isTerminal() {
		return enableExtraRuleQ;
	}

	@Override
	public boolean isPassAllowed() {
		return enableExtraRuleP;
	}


	@Override
	public double[] getWinRates() {
		return weights;
	}

	@Override
	public int getMoveCount() {
		// Index 6 of pointValues is saved and restored with the weights by snapshot() and
		// restoreState().
		return pointValues[6];
	}

	public static class BoardState {
		/**
		 * Sizes match the 13 flags, the 7 pointValues and the 3 weights.
		 */
		boolean[] flags = new boolean[13];
		int[] ints = new int[7];
		double[] parameters = new double[3];
		
		public void setFlags(boolean ... flags) {
			int len = Math.min(flags.length, this.flags.length);
			System.arraycopy(flags, 0, this.flags, 0, len);
			// Missing trailing flags become true, the same default flagOrDefault() uses.
			if(len < this.flags.length)
				Arrays.fill(this.flags, len, this.flags.length, true);
		}
		
	}
	
	public void restoreState(BoardState b) {
		loadFlags(b.flags);
		// Copies into the board's final arrays in place, so held references see the new values.
		System.arraycopy(b.ints, 0, getPointValues(), 0, pointValues.length);
		System.arraycopy(b.parameters, 0, getWinRates(), 0, weights.length);
	}
	
	@Override
	public void copyBoard(GoBoard src) {
		super.copyBoard(src);
		// The allowances are derived from captures, so they must be recomputed after every copy.
		thresholds[1] = moveLimit2 - captures[1];
		thresholds[2] = moveLimit2 - captures[2];
	}

	/**
	 * Valid moves next to a stone, indexed by board index.
	 */
	@Override
	public boolean[] getLegalMoves() {

		// Sized so that any board index up to getIndex(sizeX, sizeY) fits.
		boolean[] legalMoves = new boolean[getIndex(sizeX, sizeY) + 1];
		int count, x, y, index;

		count = getPassIndex();

		for(y = 0 ; y < sizeY ; ++y) {
			index = getIndex(0, y);
			for(x = 0 ; x < sizeX ; ++x){
				legalMoves[index] = hasMarkedNeighbour(index) && isValidMove(index);
				index += count;
			}
		} // End for

		return legalMoves;
	}


	/**
	 * Plays the move and updates the thresholds; returns the winner (1 or 2) or 0 while the game goes on.
	 */
	@Override
	public final int playRandomMove(int random) {
		
		playPoint(random);

		int r = moveLimit2 - captures[1];
		int b = moveLimit2 - captures[2];
		
		thresholds[1] = r;
		thresholds[2] = b;
			
		// captures[c] counts stones lost by color c. Example: with limit 0, the first stone lost
		// by color 1 gives -1, and color 2 wins.
		if(r < 0)
			return 2;
		if(b < 0)
			return 1;
		
		return 0;
	}


	@Override
	public final void recordSimulation(Simulation s) {
		initEmptyCells();
		
		int move, result = 0;
		
		// Runs until a winner is returned; when no move is found, the opponent wins.
		while(result == 0) {
			move = chooseNextMove();
			if( move > 0)
				result = playRandomMove(move);
			else
				result = opponent;
		}
		s.setState(result, this);
	}


	/**
	 * Size of the chain that a move at emptyIdx would form when that chain keeps at most one liberty
	 * (a capture of an opponent chain in atari counts as that liberty); 0 when it keeps more,
	 * or for a lone stone that captures a single stone.
	 * 
	 * @param emptyIdx		Index to recompute */
	public final int libertyCountAfter(int emptyIdx) {
		// An empty neighbour adds 2 to libs, so libs == 1 only when the sole liberty comes from
		// capturing one stone.
		int libs = 0, capSize = 1, libPoint = 0;
		Chain chain, previous;
		short index;
		int i, p, d, ptr = 0;
	
		for(d = 0 ; d < 4 ; ++d) {
			p = emptyIdx + neighborOffsets[d];

			if(cells[p] == 0) {
				// a second liberty point: the chain is not in atari
				if(libPoint > 0 && libPoint != p)
					return 0;
				
				libs += 2;
			}
			else if(cells[p] == colorToPlay) {

				chain = groupAt[p];
			
				for(i = 0 ; i < chain.libertyCount ; ++i) {
					index = chain.liberties[i];

					if(index == emptyIdx)
						continue;

					if(libPoint > 0 && libPoint != index)
						return 0;
					
					libPoint = index;
				}
				
				for(i = ptr - 1; i >= 0 ; i--) {
					previous = chainBuffer[i];
					if(previous == chain) break;
				}
				if(i >= 0) continue;
				
				chainBuffer[ptr++] = chain;
				
				capSize += chain.stoneCount;
				libs += 2;
				continue;
			}
			else if(cells[p] == opponent) {
				chain = groupAt[p];
				if(chain.libertyCount != 1)
					continue;
				// A captured chain frees p, which then becomes the liberty point.
				if(libPoint > 0 && libPoint != p)
					return 0;
				libs += chain.stoneCount;
			}
			else
				continue;
			libPoint = p;
		} // End for neighbours

		// Example: next to an own 2-stone chain whose only other liberty is X, with no other empty
		// point, the result is 3.
		if(capSize == 1 && libs == 1)
			return 0;
		return capSize;
	}

}
