/*
 * Keeps one result row per game, and a later hit on a game already listed is dropped, whether it
 * comes from raw match positions or from ready-made rows. Both paths share rowsByGame. Sorting is
 * requested only when a comparator is set, so the default sort order leaves rows in the order they
 * arrived.
 */
package net.alromex.sgf.search.postproc;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.alromex.protocols.json.search.SearchGameSortOrder;
import net.alromex.protocols.json.search.SearchResultGameinfo;
import net.alromex.sgf.search.MatchDeviation;
import net.alromex.sgf.search.RemoteGameIdentity;
import net.alromex.sgf.search.ResultRow;
import net.alromex.sgf.search.SearchMatchPosition;
import net.alromex.sgf.util.GameData;
import net.alromex.sgf.util.GameIdentity;
import net.alromex.sgf.view.AbstractBoard;

public class SearchGameSorter extends SearchSorter {
	private final HashMap<GameIdentity,ResultRow> rowsByGame = new HashMap<GameIdentity,ResultRow>();
	
	/**
	 * Create game sorter based on serializable game sort order
	 * @param sortOrder sort order to initialize from
	 */
	public SearchGameSorter(SearchGameSortOrder sortOrder) {
		// A default sort order gives a null comparator, which makes both add methods report that
		// no sort is needed.
		this(sortOrder.isDefault()?null:new ResultRowComparator(sortOrder));
	}
	
	public SearchGameSorter(Comparator<ResultRow> comparator) {
		super(comparator);
	}

	/**
	 * Only the first deviation of the match is kept; a null or empty list gives a row without one.
	 */
	private ResultRow toResultRow(SearchMatchPosition p) {
		List<MatchDeviation> deviation = p.getDeviation();
		AbstractBoard position = p.getMatchingPosition();
		MatchDeviation dev = null;
		if (deviation!=null && deviation.size()>0) {
			dev = deviation.get(0);
		}
		SearchResultGameinfo gameInfo = new SearchResultGameinfo(p);
		return new ResultRowImpl(position,gameInfo,p.getDiff(),dev, p.getSortKeyValue());
	}
	@Override
	protected boolean mergeRows(List<ResultRow> rows) {
		for (ResultRow row : rows) {
			SearchResultGameinfo gameinfo = row.getGameinfo();
			// A row with no game info cannot be keyed by game, so it is dropped.
			if (gameinfo==null) {
				continue;
			}
			RemoteGameIdentity gameId = gameinfo.getGameIdentity();
			if (!this.rowsByGame.containsKey(gameId)) {
				this.results.add(row);
				this.rowsByGame.put(gameId, row);
			}
		}
		return this.comparator!=null;
	}
	@Override
	protected boolean addPositions(List<SearchMatchPosition> positions) {
		for (SearchMatchPosition p : positions) {
			GameData gg = p.getGameData();
			// A position with invalid game data is skipped and gets no row.
			if (!gg.isValid()) {
				continue;
			}
			GameIdentity gameId = gg.getGameIdentity();
			if (!this.rowsByGame.containsKey(gameId)) {
				ResultRow row = toResultRow(p);
				this.results.add(row);
				this.rowsByGame.put(gameId, row);
			}
		}
		return this.comparator!=null;
	}
}
