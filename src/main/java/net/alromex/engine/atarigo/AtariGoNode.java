package net.alromex.engine.atarigo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import net.alromex.engine.montecarlo.UCTBoard;
import net.alromex.sgf.BoardPosition;

/**
 * Tree node for Atari Go that expands its children from the candidate moves of {@link AtariGoBoard}.
 */
public final class AtariGoNode extends UCTNode {
	/**
	 * Rank used for ordering children: -1 for a proven win, 1 for a proven loss, else 0.
	 */
	private int nodeRank(UCTNode child) {
		// Rank -1 sorts first, rank 1 last.
		return child.isProvenLoss() ? 1 : child.isProvenWin() ? -1 : 0;
	}

	/**
	 * Positions of up to max legal children, ordered by rank, visits and value.
	 * With strict, only children of the first rank are returned. */
	public ArrayList<BoardPosition> selectTopChildren(final AtariGoBoard testBoard, final int max, final boolean strict) {
		UCTNode[] more = children;
		int rank0 = 0;
		TreeSet<UCTNode> selectSet = new TreeSet<UCTNode>(
				new Comparator<UCTNode>(){

					@Override
					public int compare(UCTNode o1, UCTNode o2) {
						// Distinct nodes never compare as 0, so a TreeSet keeps equal-scoring
						// children instead of dropping them.
						if(o1 == o2) return 0;
						int r1 = nodeRank(o1), r2 = nodeRank(o2);
						if(r1 != r2)
							// Can result only from already proven moves!!
							return r1 < r2 ? -1 : 1;
						// Same rank: more visits first, then higher value
						if(o1.getVisits() > o2.getVisits()) return -1;
						if(o1.getVisits() < o2.getVisits()) return 1;
						if(o1.getValue() > o2.getValue()) return -1;
						return 1;
					}

				});
		
		if(more != null) {
			for(UCTNode c : more) {
				// Children illegal on testBoard are skipped, and null slots are skipped too.
				if(c != null && testBoard.isLegalMove(c.move))
					selectSet.add(c);
			}
		}

		UCTNode selectItem;
		ArrayList<BoardPosition> list = new ArrayList<BoardPosition>();
		int rank;
		for(Iterator<UCTNode> it = selectSet.iterator(); it.hasNext() ; ) {
			selectItem = it.next();

			if(strict) { // Check also rank, if enabled
				rank = nodeRank(selectItem);
				// The first item sets rank0; the walk stops at the first change of rank.
				if(!list.isEmpty() && rank0 != rank) break;
				list.add(selectItem.toPosition(testBoard));
				rank0 = rank;
			}
			else {
				list.add(selectItem.toPosition(testBoard));
			}
				
			if(list.size() >= max) break;
		}
		return list;
	}


	/**
	 * Adds the children of the given expansion stage from the board's candidate moves. */
	@Override
	protected void expandChild(int mode, UCTBoard board, boolean checkForDistinct) {
		AtariGoBoard atariBoard = (AtariGoBoard)board;
		int d, candidateCount = 0;
		if(mode == 0) {
			candidateCount = atariBoard.fillCaptureCandidates();
			for(d = 0 ; d < candidateCount ; ++d)
				addChild(atariBoard, atariBoard.candidateBuffer[d]);
			
			// A single mode-0 candidate completes the expansion unless checkForDistinct is set.
			if(candidateCount == 1 && !checkForDistinct)
				fullyExpanded = true;
			else
				fullyExpanded = false;
		}
		else if(mode == 1) {
			candidateCount = atariBoard.fillExtraCandidates();
			for(d = 0; d < candidateCount; d++)
				addChild(atariBoard, atariBoard.candidateBuffer[d]);
		}
		else if(mode == 2) {
			// d = 0 and 1 give the neighbours of the two most recent moves.
			for(d = 0 ; d < 2 ; ++d) {
				candidateCount = atariBoard.countCandidatesFor(d);
				for(int e = 0 ; e < candidateCount ; ++e) {
					int neighbour = atariBoard.candidateBuffer[e];
					// Beneficial to check for safety before putting it in the tree
					if( atariBoard.hasTwoLiberties(neighbour) )
						addChild(atariBoard, neighbour);
				}
			}
		}
	
	}


	public AtariGoNode(UCTBoard root) {
		super(root);
	}

	public AtariGoNode(AtariGoNode parent, UCTBoard working, int hintMove) {
		super(parent, working, hintMove);
	}


	@Override
	protected int getExpansionLimit() {
		// Three expansion stages, modes 0 to 2 of expandChild().
		return 3;
	}


	@Override
	protected UCTNode createChild(UCTBoard working, int hintMove) {
		return new AtariGoNode(this, working, hintMove);
	}

	
}
