/*
 * Sends boards to the analysis service from worker threads and hands the answers back through a
 * new LiveData for each call. scoreBoard asks once for black and white areas; analyze and
 * analyzePosition start a search, then poll it every POLL_MS until the server reports it complete.
 * Only analyze raises busyState: it sets it at once on the calling thread and posts false when its
 * worker ends, on success or failure. Failures are reported and then end as a null value or a
 * stopped stream of results.
 */
package territory;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import go.board.GoBoard2;
import net.alromex.android.AlroMex;
import net.alromex.android.net.ApiService;
import net.alromex.android.net.NetworkManager;
import net.alromex.android.util.TaskRunner;
import net.alromex.protocols.json.analysis.AnalyseGameRequest;
import net.alromex.protocols.json.analysis.AnalysePositionRequest;
import net.alromex.protocols.json.analysis.AnalysisResponse;
import net.alromex.protocols.json.analysis.AnalysisResult;
import net.alromex.protocols.json.analysis.ScoreAreas;
import net.alromex.protocols.json.analysis.ScoreRequest;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Node;
import net.alromex.sgf.property.ValueMark;
import scoring.Scoring;
import scoring.SearchAnalysis;

/**
 * Territory scoring and move analysis of the editor, through the server's analysis endpoints.
 * Each request runs in the background and answers through the LiveData it returns.
 */
public class TerritoryViewModel extends ViewModel {
    /** Pause between two polls of a running analysis. */
    static final long POLL_MS = 500;

    /**
     * Starts false and is true only while an analyze run is working.
     */
    private final MutableLiveData<Boolean> busyState = new MutableLiveData<>(false);

    /**
     * One delivery of a game analysis: the results so far; needsRefresh once the search is
     * complete, so that the current node gets its own pass.
     */
    public static class Result {
        private final List<SearchAnalysis> analyses;
        /**
         * Equals the response's searchComplete flag, so only the last delivery of a run has it
         * true.
         */
        private final boolean refresh;

        Result(List<SearchAnalysis> analyses, boolean refresh) {
            this.analyses = analyses;
            this.refresh = refresh;
        }

        public List<SearchAnalysis> getAnalyses() {
            return analyses;
        }

        public boolean needsRefresh() {
            return refresh;
        }
    }

    public LiveData<Boolean> getBusyState() {
        return busyState;
    }

    /**
     * The server's black and white areas as a Scoring of the board; null when the request fails.
     */
    public LiveData<Scoring> scoreBoard(GoBoard2 board) {
        MutableLiveData<Scoring> data = new MutableLiveData<>();
        TaskRunner.runInBackground(() -> {
            Scoring scoring = null;
            try {
                ScoreAreas areas = NetworkManager.getService()
                        .scoreAnalysis(new ScoreRequest(board)).blockingGet().getAreas();
                Map<BoardPosition, Integer> area = new HashMap<>();
                // Missing areas leave points unset; a point that appears in both lists ends up
                // white, because white is written last.
                if (areas != null && areas.getBlackArea() != null) {
                    for (BoardPosition p : areas.getBlackArea()) {
                        // 1 marks a point from the black area and 2 one from the white area, in
                        // the map that Scoring.scoreFrom reads.
                        area.put(p, 1);
                    }
                }
                if (areas != null && areas.getWhiteArea() != null) {
                    for (BoardPosition p : areas.getWhiteArea()) {
                        area.put(p, 2);
                    }
                }
                scoring = Scoring.scoreFrom(board, area);
            } catch (Exception e) {
                AlroMex.reportException(e);
            }
            // Posted on success and failure alike, so observers always get one value, which is
            // null after an error.
            data.postValue(scoring);
        });
        return data;
    }

    /**
     * Analyses the boards of several nodes; every poll delivers the results so far.
     */
    public LiveData<Result> analyze(Map<Node, GoBoard2> boards) {
        MutableLiveData<Result> data = new MutableLiveData<>();
        // setValue means analyze must be called on the main thread; the worker later resets the
        // flag with postValue.
        busyState.setValue(true);
        TaskRunner.runInBackground(() -> {
            try {
                ApiService service = NetworkManager.getService();
                String id = service.startGameAnalysis(
                        new AnalyseGameRequest(new ArrayList<>(boards.values()))).blockingGet().getId();
                AnalysisResponse response;
                do {
                    // Sleeping first gives the server time before the first poll; an interrupt
                    // lands in the catch and ends the polling.
                    Thread.sleep(POLL_MS);
                    response = service.getGameAnalysis(id).blockingGet();
                    // Each poll posts a fresh Result; postValue keeps only the latest pending
                    // value, so an observer may miss intermediate ones but always receives the
                    // last.
                    data.postValue(new Result(toAnalyses(response), response.isSearchComplete()));
                } while (!response.isSearchComplete());
            } catch (Exception e) {
                AlroMex.reportException(e);
            }
            // Reached after completion or failure, so the busy flag always clears.
            busyState.postValue(false);
        });
        return data;
    }

    /**
     * Analyses one position, with the given continuations searched as well; delivers the final
     * analysis once, null when the request fails.
     */
    public LiveData<SearchAnalysis> analyzePosition(ValueMark mark, GoBoard2 board, Set<BoardPosition> positions) {
        MutableLiveData<SearchAnalysis> data = new MutableLiveData<>();
        TaskRunner.runInBackground(() -> {
            SearchAnalysis analysis = null;
            try {
                ApiService service = NetworkManager.getService();
                // A mark with a valid node analysis already has the main search; only the
                // continuations are asked for.
                boolean mainSearch = mark == null || !mark.hasValidNodeAnalysis(board);
                String id = service.startPositionAnalysis(
                        new AnalysePositionRequest(board, mainSearch, new ArrayList<>(positions))).blockingGet().getId();
                AnalysisResponse response;
                do {
                    Thread.sleep(POLL_MS);
                    // Unlike analyze, intermediate responses are dropped and only the complete one
                    // is used.
                    response = service.getPositionAnalysis(id).blockingGet();
                } while (!response.isSearchComplete());
                List<SearchAnalysis> analyses = toAnalyses(response);
                // Only the first result is kept; an empty result list gives null, the same as a
                // failure.
                analysis = analyses.isEmpty() ? null : analyses.get(0);
            } catch (Exception e) {
                AlroMex.reportException(e);
            }
            data.postValue(analysis);
        });
        return data;
    }

    /**
     * Turns each result into a SearchAnalysis of its root and moves, in server order; a null
     * result list gives an empty list.
     */
    private static List<SearchAnalysis> toAnalyses(AnalysisResponse response) {
        List<SearchAnalysis> analyses = new ArrayList<>();
        if (response.getResult() != null) {
            for (AnalysisResult result : response.getResult()) {
                analyses.add(new SearchAnalysis(result.getRoot(), result.getMoves()));
            }
        }
        return analyses;
    }
}
