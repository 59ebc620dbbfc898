/*
 * Collapses search matches into rows grouped by game position up to board symmetry and by the
 * opening part of the deviation that follows. Each start board is looked up once through entryFor,
 * which files it under a MoveGroup keyed by its rotation-minimal move hash. The first board seen
 * in a group becomes its representative, and later boards record the transforms that carry them
 * onto it. addPositions rotates each deviation into the representative's orientation and merges it
 * into the row for its continuation key, while mergeRows files ready-made rows the same way
 * without rotating. Both return true, so SearchSorter re-sorts with patternComparator after every
 * batch.
 */
package net.alromex.sgf.search.postproc;

import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.alromex.protocols.json.search.SearchParams;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.GameConf;
import net.alromex.sgf.search.MatchDeviation;
import net.alromex.sgf.search.ResultRow;
import net.alromex.sgf.search.SearchDeviation;
import net.alromex.sgf.search.SearchMatchPosition;
import net.alromex.sgf.search.SearchPatternBoard;
import net.alromex.sgf.view.AbstractBoard;
import net.alromex.sgf.view.BoardTransform;
import net.alromex.util.LongToObjectMap;

public class SearchDiffSorter extends SearchSorter {
	/**
	 * Orders by diff ascending, then by larger size() first, then by board shape, then by
	 * hashCode, returning 0 only when all of these tie.
	 */
	public static final Comparator<ResultRow> patternComparator = new Comparator<ResultRow>() {
		@Override
		public int compare(ResultRow rec1, ResultRow rec2) {
			if (rec1.getDiff()>rec2.getDiff())
				return 1;
			if (rec1.getDiff()<rec2.getDiff())
				return -1;
			if (rec1.size()<rec2.size())
				return 1;
			if (rec1.size()>rec2.size())
				return -1;
			AbstractBoard b1 = rec1.getStartBoard();
			AbstractBoard b2 = rec2.getStartBoard();
			int p1 = b1.getXSize();
			int sq1 = b1.getYSize();
			// The shape key is the X size, scaled by 100 for square boards, so a 9x13 board (key
			// 9) sorts before a 19x19 one (key 1900).
			int s1 = b1.getXSize();
			if (p1==sq1)
				s1 *= 100;
			int p2 = b2.getXSize();
			int sq2 = b2.getYSize();
			int s2 = b2.getXSize();
			if (p2==sq2)
				s2 *= 100;
			if (s1>s2)
				return 1;
			if (s1<s2)
				return -1;
			if (rec1.hashCode()>rec2.hashCode())
				return 1;
			if (rec1.hashCode()<rec2.hashCode())
				return -1;
			return 0;
		}

	};
	static class MoveGroup {
		/**
		 * Keyed by the continuation part of a deviation that is already rotated into the
		 * representative board's orientation.
		 */
		HashMap<SearchDeviation,ResultRow> resultsByDeviation = new HashMap<SearchDeviation,ResultRow>();
		long hash; // move hash of the group representative board
	}
	static class PositionEntry {
		// groups with exactly same move and position
		MoveGroup group;
		// transforms into group, transform == 0 means "this is group representative"
		BitSet rotations;
		// returned by search deviations, rotated into deviations of group representative board
		HashMap<SearchDeviation, SearchDeviation> rotatedDeviations = new HashMap<SearchDeviation, SearchDeviation>();
	}
	/**
	 * Caches one entry per start board, so its rotations and rotated deviations are computed only
	 * once for that board.
	 */
	private final HashMap<AbstractBoard,PositionEntry> boardEntries = new HashMap<AbstractBoard,PositionEntry>();
	/**
	 * Keyed by moveHashRotatedMin, which boards whose moves differ only by symmetry are expected
	 * to share.
	 */
	private final LongToObjectMap<MoveGroup> groupsByHash = new LongToObjectMap<MoveGroup>();
	private final AbstractBoard pattern;
	private final int continuationDepth;
	/**
	 * A null board gives a null pattern; conf must be non-null because its continuation depth is
	 * read here.
	 */
	public SearchDiffSorter(SearchPatternBoard board, SearchParams conf) {
		this(board!=null?board.getPattern():null, conf);
	}
	public SearchDiffSorter(AbstractBoard pattern, SearchParams conf) {
		super(patternComparator);
		this.pattern = pattern;
		this.continuationDepth = conf.getContinuationDepth();
	}

	/**
	 * Rotates dev into the group's orientation, caching the result per entry, then either starts a
	 * new row with a found count of 1 or merges one more hit into the row that already holds the
	 * same continuation key.
	 */
	private void addDeviation(AbstractBoard startPosition, int diff, SearchDeviation dev, BoardArea diffArea) {
		PositionEntry entry = entryFor(startPosition);
		MoveGroup group = entry.group;
		SearchDeviation roDev = entry.rotatedDeviations.get(dev);
		if (roDev==null) {
			// Among the transforms onto the representative, one is picked by the setup stones and
			// then by the deviation moves, so equivalent deviations from symmetric boards turn
			// into the same moves.
			int firstCanRotation = firstCanonicalRotation(startPosition,entry.rotations,dev);
			roDev = dev.getRotated(new BoardTransform(firstCanRotation, startPosition));
			entry.rotatedDeviations.put(dev,roDev);
		}
		ResultRow e = null;
		SearchDeviation continuation = continuationPart(roDev);
		e = group.resultsByDeviation.get(continuation);
		if (e==null) {
			// The stored board is turned by the lowest transform bit; bit 0 means the board
			// already matches the representative and is kept as it is.
			int firstRotation = entry.rotations.nextSetBit(0);
			AbstractBoard normalizedStartPosition = startPosition;
			if (firstRotation!=0) {
				BoardTransform transform = new BoardTransform(firstRotation,startPosition);
				normalizedStartPosition = startPosition.rotatedBoard(transform); 
			}
			ResultRowImpl.ResultRowBuilder builder = new ResultRowImpl.ResultRowBuilder();
			builder.setBoard(normalizedStartPosition).setDiff(diff).
					setFound(1).setMinLength(continuationDepth);
			builder.setDeviation(roDev);
			e = builder.build();
			group.resultsByDeviation.put(continuation, e);
			this.results.add(e);
		} else {
			e.mergeRow(1, roDev, null, null);
		}
	}

	/**
	 * Narrows the transforms move by move over the non-setup part of dev, keeping at each move
	 * those that place it best, and stops early once a single transform is left.
	 */
	private BitSet filterBySetup(AbstractBoard startBoard,BitSet transforms,SearchDeviation dev) {
		if (transforms.cardinality()==1) {
			return transforms;
		}
		BitSet result = transforms;
		for (int j=dev.getSetupLen();j<dev.getLength();++j) {
			result = keepNearestTransforms(startBoard, result, dev.getPosition(j),dev.getColor(j));
			if (result.cardinality()==1) {
				return result;
			}
		}
		return result;
	}
	/**
	 * Keeps every transform whose rotated move scores lowest, ties included; transforms that
	 * rotate pos to null are dropped, so the result is empty if all of them do.
	 */
	private BitSet keepNearestTransforms(GameConf gameData,BitSet tfs,BoardPosition pos,int color) {
		BitSet result = new BitSet(16);
		int bestDist = 0;
		boolean found = false;
		int tf = -1;
		while ((tf = tfs.nextSetBit(tf+1))>=0) {
			BoardTransform transform = new BoardTransform(tf,gameData);
			BoardPosition trPos = transform.rotate(pos, gameData);
			if (trPos!=null) {
				int trColor = transform.rotateColor(color);
				// The score ranks a larger X first, then a smaller Y, then a lower rotated color;
				// for example X 3, Y 5 and color 1 give (61<<10)+(5<<2)+1 = 62485.
				int dist = ((64-trPos.getX())<<10)+
						(trPos.getY()<<2)+
							trColor;
				if (found) {
					if (dist>bestDist) {
						continue;
					}
				}
				if (!found || dist<bestDist) {
					bestDist = dist;
					result.clear();
				}
				result.set(tf);
				found = true;
			}
		}
		return result;
	}
	/**
	 * Sums a score over the setup stones for each transform and keeps the transforms with the
	 * lowest sum, ties included; tfs comes back unchanged if it has one member or there are no
	 * setup stones.
	 */
	private BitSet keepLowestSetupTransforms(GameConf gameData,BitSet tfs,SearchDeviation dev) {
		int setupLen = dev.getSetupLen();
		if (tfs.cardinality()==1 || setupLen==0) {
			return tfs;
		}
		BitSet result = new BitSet(16);
		int bestDist = 0;
		boolean found = false;
		int tf = -1;
		while ((tf = tfs.nextSetBit(tf+1))>=0) {
			BoardTransform transform = new BoardTransform(tf,gameData);
			int distance = 0;
			for (int i=0;i<setupLen;++i) {
				int color = dev.getColor(i);
				BoardPosition trPos = transform.rotate(dev.getPosition(i), gameData);
				if (trPos!=null) {
					int trColor = transform.rotateColor(color);
					int dx = Math.abs((gameData.getYSize()+1)/2-trPos.getY());
					int dy = Math.abs((gameData.getXSize()+1)/2-trPos.getX());
	
					// The stone part is shifted 16 bits above the centre distance, so placement
					// decides first and the centre distance only breaks ties; on 19x19 a stone at
					// X 3, Y 4 with color 1 adds (60<<8)+16+1 = 15377 shifted left 16, plus
					// (6<<8)+7 = 1543.
					int dist = (((((63-trPos.getX()))<<8)+
							(trPos.getY()<<2)+
								trColor))<<16;
					distance += dist+(dx<<8)+dy;
				}
			}
			if (found) {
				if (distance>bestDist) {
					continue;
				}
			}
			if (!found || distance<bestDist) {
				result.clear();
			}
			result.set(tf);
			found = true;
			bestDist = distance;
		}
		return result;
	}

	/**
	 * Builds the grouping key: a deviation longer than its setup length plus continuationDepth is
	 * cut by getPart at that index, so setup 2 with depth 3 cuts at 5, while a shorter one serves
	 * whole.
	 */
	private SearchDeviation continuationPart(SearchDeviation dev) {
		int rightEnd = this.continuationDepth+dev.getSetupLen();
		if (dev.getLength()>rightEnd) {
			return dev.getPart(rightEnd);
		}
		return dev;
	}

	/**
	 * On first sight of a board, if no group exists for its rotation-minimal hash, this board's
	 * own move hash becomes the group's representative hash, and rotations then lists the
	 * transforms from this board onto that hash.
	 */
	private PositionEntry entryFor(AbstractBoard startBoard) {
		PositionEntry result = boardEntries.get(startBoard);
		if (result==null) {
			result = new PositionEntry();
			long groupHash = startBoard.moveHashRotatedMin();
			result.group = groupsByHash.get(groupHash);
			if (result.group==null) {
				result.group = new MoveGroup();
				result.group.hash = startBoard.moveHashLong();
				groupsByHash.put(groupHash, result.group);
			}
			result.rotations = startBoard.moveHashRotationsTo(result.group.hash);

			boardEntries.put(startBoard,result);
		}
		return result;
	}
	/**
	 * Returns first rotation of position board, of all rotations 
	 * making position matching group's startPosition,
	 * after narrowing them by the setup stones and then
	 * by the moves of the deviation.
	 *    
	 * @param startPosition
	 * @param rotations
	 * @param dev
	 * @return 
	 */
	private int firstCanonicalRotation(AbstractBoard startPosition, BitSet rotations, SearchDeviation dev) {
		// Setup stones are weighed first and the move filter only refines their ties; the lowest
		// surviving transform index is returned.
		BitSet result = keepLowestSetupTransforms(startPosition,rotations,dev);
		result = filterBySetup(startPosition, result, dev);
		return result.nextSetBit(0);
	}

	@Override
	protected boolean mergeRows(List<ResultRow> rows) {
		// Incoming rows are filed under their start board's group and continuation key as they
		// are, with no rotation; the first row for a key becomes the row and later ones are merged
		// into it.
		for (ResultRow r : rows) {
			AbstractBoard startBoard = r.getStartBoard();
			PositionEntry posEntry = entryFor(startBoard);
			MoveGroup grp = posEntry.group;
			SearchDeviation dev = r.getSearchDeviation();
			// A null deviation is treated as empty, so it shares the key of other rows that have
			// no deviation.
			if (dev==null) {
				dev = SearchDeviation.EMPTY;
			}
			SearchDeviation continuation = continuationPart(dev);
			ResultRow e = grp.resultsByDeviation.get(continuation);
			if (e==null) {
				this.results.add(r);
				grp.resultsByDeviation.put(continuation, r);
			} else {
				e.mergeRow(r);
			}
			
		}
		return true;
	}
	@Override
	protected boolean addPositions(List<SearchMatchPosition> positions) {
		for (SearchMatchPosition smp : positions) {
			AbstractBoard pos = smp.getMatchingPosition();
			List<MatchDeviation> deviations = smp.getDeviation();
			BoardArea diffArea = pos.calculateDiff(pattern);
			// A match with no deviations still yields one hit under the empty deviation; otherwise
			// each deviation is counted on its own, all with the match's diff.
			if (deviations.isEmpty()) {
				addDeviation(pos, smp.getDiff(), SearchDeviation.EMPTY, diffArea);
			} else {
				for (MatchDeviation mdev : deviations) {

					addDeviation(pos, smp.getDiff(), mdev,diffArea);
				}
			}
		}
		return true;
	}
}
