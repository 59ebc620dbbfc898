/*
 * Searches packed games for board patterns and text conditions, and checks both the matches and
 * the rows the sorters build from them. Games are packed from SGF strings under mem: URIs and
 * handed out one at a time by ListSource, optionally through TextSearchFilter. LocalSearch, a
 * MultiThreadSearch, searches them with LocalSearchThread callables that all write into one
 * SearchResult. search collects the matches in a fixed order. SearchDiffSorter then groups them
 * per position with continuation counts, and SearchGameSorter gives one row per game. drillDown
 * turns a row back into a new search.
 */
package net.alromex.sgf.search;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

import go.board.SelectionBoard;

import net.alromex.protocols.json.search.SearchGameSortOrder;
import net.alromex.protocols.json.search.SearchParams;
import net.alromex.protocols.json.search.TextSearchCondition;
import net.alromex.protocols.json.search.TextSearchTerm;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.search.engine.LocalSearchThread;
import net.alromex.sgf.search.engine.MultiThreadSearch;
import net.alromex.sgf.search.engine.PackedGame;
import net.alromex.sgf.search.engine.SearchGameSource;
import net.alromex.sgf.search.engine.SearchResult;
import net.alromex.sgf.search.engine.TextGameFilter;
import net.alromex.sgf.search.engine.TextSearchFilter;
import net.alromex.sgf.search.postproc.ResultRowComparator;
import net.alromex.sgf.search.postproc.SearchDiffSorter;
import net.alromex.sgf.search.postproc.SearchGameSorter;
import net.alromex.sgf.search.postproc.SearchSorter;
import net.alromex.sgf.util.CancelStatus;

/**
 * Packs games and searches them the way the search service does: a multithreaded local search
 * into a SearchResult, its rows built by the sorters.
 */
public class PatternSearchTest {

	/** Games of a list (the app reads them from its index). */
	static class ListSource implements SearchGameSource<RemoteGameIdentity> {
		/**
		 * One iterator read by all search threads; getNextGame is synchronized so no game is
		 * handed out twice, and it returns null once the list is used up.
		 */
		final Iterator<PackedGame<RemoteGameIdentity>> it;
		final int size;
		/**
		 * Games handed out so far, reported by getReadGameCount.
		 */
		int read;

		ListSource(List<PackedGame<RemoteGameIdentity>> games) {
			it = games.iterator();
			size = games.size();
		}
		public int size() { return size; }
		public synchronized PackedGame<RemoteGameIdentity> getNextGame() {
			if (!it.hasNext()) return null;
			read++;
			return it.next();
		}
		public int getReadGameCount() { return read; }
		public void stop() {}
	}

	static class LocalSearch extends MultiThreadSearch<RemoteGameIdentity> {
		final SearchGameSource<RemoteGameIdentity> source;

		LocalSearch(SearchPatternBoard pattern, SearchParams params, SearchGameSource<RemoteGameIdentity> source) {
			super(new SearchResult(2000, 4000, 30000));
			setSearchPattern(pattern);
			setParams(params);
			this.source = source;
		}
		@Override
		protected Callable<Object> createCallable(CancelStatus cs, SearchGameSource<RemoteGameIdentity> src) {
			// Each callable gets the game source, a new task from createSearchTask and the one
			// shared SearchResult.
			return new LocalSearchThread<>(cs, src, createSearchTask(), getSearchResult());
		}
		@Override
		public void doSearch(CancelStatus cs) {
			// Any exception from runSearch is rethrown as an AssertionError so the test fails with
			// its cause.
			try {
				runSearch(cs, source);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}

	static PackedGame<RemoteGameIdentity> pack(String uri, String sgf) throws Exception {
		PackedGame<RemoteGameIdentity> pg = new PackedGame<>(new RemoteGameIdentity(uri, 0));
		// The test stops here if packGame returns false.
		assertTrue(pg.packGame(new SGFFile(sgf).getGame(0), null, null));
		return pg;
	}

	static List<PackedGame<RemoteGameIdentity>> packAll(String... uriAndSgf) throws Exception {
		List<PackedGame<RemoteGameIdentity>> games = new ArrayList<>();
		// Arguments come in pairs, URI then SGF, so the array must have an even length.
		for (int i = 0; i < uriAndSgf.length; i += 2) games.add(pack(uriAndSgf[i], uriAndSgf[i + 1]));
		return games;
	}

	/** The pattern pane's spec: the last position of sgf in the corner area, all sides fixed, exact matches. */
	static SearchPatternBoard corner(String sgf, int x2, int y2, int matchLimit) throws Exception {
		Game g = new SGFFile(sgf).getGame(0);
		return new SearchPatternBoard.Builder().setGame(g, g.getRoot().getLastNode())
			.setArea(BoardArea.getArea(0, 0, x2, y2)).setFixedSides(SearchPatternBoard.FIXED_ALL)
			.setMatchLimit(matchLimit).create();
	}

	static SearchParams params(int resultType, int depth, int max, SearchGameSortOrder sorting) {
		SearchParams.Builder pb = new SearchParams.Builder();
		pb.setResultType(resultType);
		pb.setContinuationDepth(depth);
		pb.setContinuationDepthMax(max);
		pb.setSorting(sorting);
		return pb.build();
	}

	static List<SearchMatchPosition> search(SearchPatternBoard pattern, SearchParams params,
			SearchGameSource<RemoteGameIdentity> source) {
		LocalSearch s = new LocalSearch(pattern, params, source);
		// null is passed as the cancel status; the matches are read from the result's iterator
		// once doSearch returns.
		s.doSearch(null);
		List<SearchMatchPosition> found = new ArrayList<>();
		ResultIterator it = s.getIterator();
		while (it.hasNext()) found.add(it.next());
		// the threads finish in any order: fix one for the sorters
		found.sort(Comparator.comparing((SearchMatchPosition m) -> m.getGameData().getUriString())
				.thenComparingInt(SearchMatchPosition::getPos));
		return found;
	}

	static List<String> uris(List<?> matchesOrRows) {
		List<String> r = new ArrayList<>();
		// Rows and matches both name their game by URI, read from the game info or from the game
		// data.
		for (Object o : matchesOrRows)
			r.add(o instanceof ResultRow ? ((ResultRow) o).getGameinfo().getUri()
					: ((SearchMatchPosition) o).getGameData().getUriString());
		return r;
	}

	/**
	 * Black at cd and dd with white at ec, all inside the area from (0,0) to (6,6) that the tests
	 * search.
	 */
	static final String PATTERN = "(;GM[1]SZ[19];B[cd];W[ec];B[dd])";

	@Test
	public void findsCornerPatternInAnySymmetryAndSwappedColoursAndCountsContinuations() throws Exception {
		String[] uriAndSgf = {
				// as drawn, colours swapped; next W-of-pattern at de
				"mem:a", "(;GM[1]SZ[19];B[pd];W[cd];B[ec];W[dd];B[de];W[qq])",
				// turned half round, colours swapped; next at de turned (po)
				"mem:b", "(;GM[1]SZ[19];B[oq];W[qp];B[dp];W[pp];B[po])",
				"mem:c", "(;GM[1]SZ[19];B[jj];W[kk];B[jk])",
				// mirrored on the diagonal, same colours; next at ee
				"mem:d", "(;GM[1]SZ[19];B[dc];W[ce];B[dd];W[ee])" };
		SearchPatternBoard pattern = corner(PATTERN, 6, 6, 1);
		// Continuation depth from 0 to 1 and no sorting.
		SearchParams params = params(0, 0, 1, null);
		List<SearchMatchPosition> found = search(pattern, params, new ListSource(packAll(uriAndSgf)));

		// mem:c never forms the pattern; the other three come back in URI order, as search sorted
		// them.
		assertEquals(Arrays.asList("mem:a", "mem:b", "mem:d"), uris(found));
		List<String> list = Arrays.asList(uriAndSgf);
		for (SearchMatchPosition m : found) {
			// Every one is an exact match, diff 0, whether turned, mirrored or with colours
			// swapped.
			assertEquals(0, m.getDiff());
			// the match is at the node that completes the pattern
			Game g = new SGFFile(list.get(list.indexOf(m.getGameData().getUriString()) + 1)).getGame(0);
			// mem:d completes the pattern with its third move; mem:a and mem:b each have one move
			// elsewhere first, so theirs is the fourth.
			assertSame(g.getRoot().getNodeAt(m.getGameData().getUriString().equals("mem:d") ? 3 : 4), m.getNode(g));
		}

		SearchDiffSorter sorter = new SearchDiffSorter(pattern, params);
		sorter.addResults(new ArrayList<>(found));
		// The three exact matches share one position and so fall into a single row.
		assertEquals(1, sorter.getResult().size());
		ResultRow row = sorter.getResult().get(0);
		assertEquals(3, row.size());
		// In the pattern's own orientation mem:a and mem:b go on at de, (3,4), and mem:d at ee,
		// (4,4).
		assertEquals(2, row.getFollowupCounts(2).get(BoardPosition.getPosition(3, 4)));
		assertEquals(1, row.getFollowupCounts(2).get(BoardPosition.getPosition(4, 4)));
		assertNull(row.getFollowupCounts(1));
	}

	@Test
	public void findsPatternThatAppearsOnlyAfterACapture() throws Exception {
		// Black's ba and ab take both liberties of white's corner stone at aa, so after node 3 the
		// corner is empty between two black stones.
		String sgf = "(;GM[1]SZ[19];B[ba];W[aa];B[ab];W[pp])";
		// two black stones around an empty corner point
		SearchPatternBoard pattern = corner("(;GM[1]SZ[19];B[ba];B[ab])", 4, 4, 1);
		List<SearchMatchPosition> found = search(pattern, params(0, 0, 1, null),
				new ListSource(packAll("mem:e", sgf)));
		assertEquals(1, found.size());
		Game g = new SGFFile(sgf).getGame(0);
		assertSame(g.getRoot().getNodeAt(3), found.get(0).getNode(g));
	}

	@Test
	public void patternTooLargeForTheBoardFindsNothing() throws Exception {
		// The area from (0,0) to (18,18) is larger than the 9x9 board, so nothing matches though
		// the game holds the pattern's stones.
		List<SearchMatchPosition> found = search(corner(PATTERN, 18, 18, 1), params(0, 0, 1, null),
				new ListSource(packAll("mem:9", "(;GM[1]SZ[9];B[cd];W[ec];B[dd])")));
		assertTrue(found.isEmpty());
	}

	@Test
	public void textSearchKeepsPlayerAndDateRangeAndSortsGamesByDate() throws Exception {
		List<PackedGame<RemoteGameIdentity>> games = packAll(
				"mem:a", "(;GM[1]SZ[19]PB[Honinbo Shusaku]PW[Gennan Inseki]DT[1846-09-11];B[pd])",
				"mem:b", "(;GM[1]SZ[19]PB[Gennan Inseki]PW[Honinbo Shusaku]DT[1842-01-01];B[pd])",
				"mem:c", "(;GM[1]SZ[19]PB[Honinbo Shusaku]DT[1860-05-01];B[pd])",
				"mem:d", "(;GM[1]SZ[19]PB[Honinbo Shuwa]DT[1845-01-01];B[pd])",
				"mem:e", "(;GM[1]SZ[19]PB[Honinbo Shusaku]DT[1849-03-02];B[pd])");
		// The black player's name must contain shusaku, matched regardless of case, and the date
		// must lie within both bounds. mem:b has the name only as white, mem:c is out of range and
		// mem:d has another name, so mem:a and mem:e pass.
		TextSearchCondition cond = new TextSearchCondition();
		cond.setConditions(Arrays.asList(new TextSearchTerm("PB", "like", "shusaku"),
				new TextSearchTerm("DT", ">", "1840"), new TextSearchTerm("DT", "<", "1850")));
		// With false the later game comes first, which is why mem:e precedes mem:a.
		SearchGameSortOrder byDateDesc = new SearchGameSortOrder("DT", false);
		// The pattern is null, so only the text filter decides which games count as matches.
		SearchParams params = params(SearchParams.SEARCH_RESULT_GAMES, 15, 15, byDateDesc);

		SearchSorter sorter = new SearchGameSorter(byDateDesc);
		sorter.addResults(new ArrayList<>(search(null, params,
				new TextSearchFilter<>(new ListSource(games), new TextGameFilter<>(cond)))));
		assertEquals(Arrays.asList("mem:e", "mem:a"), uris(sorter.getResult()));

		// without a fixed colour the name may be either player's
		cond.setFixColor(false);
		sorter = new SearchGameSorter(byDateDesc);
		sorter.addResults(new ArrayList<>(search(null, params,
				new TextSearchFilter<>(new ListSource(games), new TextGameFilter<>(cond)))));
		// mem:b now passes through its white player and sorts last as the earliest game.
		assertEquals(Arrays.asList("mem:e", "mem:a", "mem:b"), uris(sorter.getResult()));
	}

	@Test
	public void rowsAreGroupedPerGameOrPerPositionAndSorted() throws Exception {
		List<PackedGame<RemoteGameIdentity>> games = packAll(
				// the pattern twice: upper left, then lower right
				"mem:twice", "(;GM[1]SZ[19]DT[1900];B[cd];W[ec];B[dd];W[qp];B[oq];W[pp])",
				"mem:once", "(;GM[1]SZ[19]DT[1950];B[cd];W[ec];B[dd])",
				// one stone off: found only with a wider match limit
				"mem:near", "(;GM[1]SZ[19]DT[1990];B[cd];W[ec];B[de])");
		// The wider limit 30 is what admits mem:near, whose match has a diff above 0.
		SearchPatternBoard pattern = corner(PATTERN, 6, 6, 30);
		// Sorted by date, earliest first.
		SearchParams params = params(0, 0, 1, new SearchGameSortOrder("DT", true));
		List<SearchMatchPosition> found = search(pattern, params, new ListSource(games));

		SearchSorter perGame = new SearchGameSorter(new ResultRowComparator(params.getSorting()));
		perGame.addResults(new ArrayList<>(found));
		// smaller diff first, then by date ascending; one row per game
		assertEquals(Arrays.asList("mem:twice", "mem:once", "mem:near"), uris(perGame.getResult()));

		// mem:twice gives two exact matches and mem:once one, so the first row has three; the
		// inexact mem:near forms a second row of one.
		SearchSorter perPosition = new SearchDiffSorter(pattern, params);
		perPosition.addResults(new ArrayList<>(found));
		List<ResultRow> rows = perPosition.getResult();
		assertEquals(2, rows.size());
		assertEquals(0, rows.get(0).getDiff());
		assertEquals(3, rows.get(0).size());
		assertTrue(rows.get(1).getDiff() > 0);
		assertEquals(1, rows.get(1).size());
	}

	@Test
	public void drillDownFromAContinuationRowKeepsTheGamesThatPlayedIt() throws Exception {
		String[] uriAndSgf = {
				"mem:a", "(;GM[1]SZ[19];B[pd];W[cd];B[ec];W[dd];B[de];W[qq])",
				"mem:b", "(;GM[1]SZ[19];B[oq];W[qp];B[dp];W[pp];B[po])",
				"mem:d", "(;GM[1]SZ[19];B[dc];W[ce];B[dd];W[ee])" };
		SearchPatternBoard pattern = corner(PATTERN, 6, 6, 1);
		// Continuation depth 1 to 1, so the rows now differ by the next move: de for mem:a and
		// mem:b, ee for mem:d.
		SearchParams params = params(0, 1, 1, null);
		SearchSorter perPosition = new SearchDiffSorter(pattern, params);
		perPosition.addResults(new ArrayList<>(search(pattern, params, new ListSource(packAll(uriAndSgf)))));
		List<ResultRow> rows = perPosition.getResult();
		assertEquals(2, rows.size());
		assertEquals(2, rows.get(0).size());
		assertEquals(Arrays.asList("mem:a", "mem:b"), drillDown(rows.get(0), uriAndSgf));
		assertEquals(Arrays.asList("mem:d"), drillDown(rows.get(1), uriAndSgf));
	}

	/** The games of a row, as SearchResultAct.searchFromRow asks for them: its position with its moves as prefix. */
	static List<String> drillDown(ResultRow row, String[] uriAndSgf) throws Exception {
		// Rebuilds a pattern from the row's start board, with the row's search deviation as the
		// move prefix and a match limit of 1.
		SelectionBoard board = SelectionBoard.fromBoard(row.getStartBoard());
		SearchPatternBoard.initArea(board, board.getActiveArea(), 1);
		SearchPatternBoard pattern = new SearchPatternBoard.Builder().setMatchLimit(1).setBoard(board)
				.setPrefix(row.getSearchDeviation()).create();
		// Only games that played the row's moves come back: mem:a and mem:b for the first row,
		// mem:d for the second.
		return uris(search(pattern, params(SearchParams.SEARCH_RESULT_GAMES, 1, 1, null), new ListSource(packAll(uriAndSgf))));
	}
}
