/*
 * Carries what runSearchLoop reports: the completed-simulation count as depth, the final territory
 * estimate, and the resign and finished decisions.
 */
package go.mcts;

import go.search.ScoreBoard;

public class SearchResult2 {
    private int depth;
    private ScoreBoard stats;
    private boolean resigned;
    private boolean finished;

    public int getDepth() {
        return depth;
    }

    public ScoreBoard getStats() {
        return stats;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setResigned(boolean resigned) {
        this.resigned = resigned;
    }

    public void setStats(ScoreBoard stats) {
        this.stats = stats;
    }
}
