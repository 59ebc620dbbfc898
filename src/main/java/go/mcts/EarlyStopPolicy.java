/*
 * Decides when a tree search stops and whether the engine should resign. computeStopRatio combines
 * progress by steps or by wall clock with the root's win rate. checkResign tests the selected
 * child's win rate and estimate against three thresholds. The public fields can be tuned per
 * instance, but DEFAULT and NO_RESIGN are shared objects, so writing their fields affects every
 * user of them.
 */
package go.mcts;

import java.io.PrintStream;

public class EarlyStopPolicy {

    public static final EarlyStopPolicy DEFAULT = new EarlyStopPolicy();
    /**
     * Passing false turns off only the win-rate shortcut in computeStopRatio; checkResign does not
     * read enabled.
     */
    public static final EarlyStopPolicy NO_RESIGN = new EarlyStopPolicy(false);

    public boolean enabled = true;
    public float winRateThreshold = 0.95f;
    public float highWinRate = 0.97f;

    public float resignWinRate = 0.20f;
    public float resignMargin = 0.25f;
    public float resignSumLimit = 0.4f;
    public float minResignVisits = 100;

    public EarlyStopPolicy() {
    }

    /**
     * decide if the search should terminate
     * result is 1 or more if the search should terminate
     */
    public float computeStopRatio(int maxSteps, int step, long startTime, long deadline, MctsNode tree, MctsNode bestChild) {
        float stopRatio = computeTimeRatio(maxSteps, step, startTime, deadline);
        if (stopRatio >= 1) {
            return stopRatio;
        }
        // Stopping early needs more than 10% progress. Example: at ratio 0.15 a root win rate of
        // 0.98 (above 0.97) stops the search, while 0.96 stops it only once the ratio passes 0.2,
        // since 0.96 beats the 0.95 threshold.
        if (enabled && stopRatio > 0.1f) {
            float winRate = tree.getWinRate();
            if (winRate > highWinRate) {
                stopRatio = 1;
            } else if (stopRatio > 0.2f) {
                if (winRate > winRateThreshold) {
                    stopRatio = 1;
                }
            }
        }
        return stopRatio;
    }

    /**
     * decide whether to resign
     */
    public boolean checkResign(PrintStream stream, GoMctsEngine engine, MctsNode tree) {
        // Below 100 visits by default, the estimates are not used at all.
        if (tree.getVisits() < minResignVisits) {
            return false;
        }
        MctsNode node = tree.select(engine);
        if (node == null)
            return false;
        if (stream != null)
            stream.printf("resign check %f %f\n", node.getWinRate(), node.estimate(engine.getUctParams()));
        float rate = node.getWinRate();
        if (rate > resignWinRate) {
            return false;
        }
        float score = node.estimate(engine.getUctParams());
        if (score > resignMargin)
            return false;
        // Resigning needs all three conditions. Example: rate 0.15 with score 0.20 sums to 0.35
        // and resigns; rate 0.18 with score 0.25 sums to 0.43 and does not.
        if (rate + score > resignSumLimit)
            return false;
        return true;
    }


    protected EarlyStopPolicy(boolean enabled) {
        this.enabled = enabled;
    }


    /**
     * Returns the larger of step/maxSteps and elapsed/(deadline − startTime); the clock part
     * counts only for a positive deadline after startTime. Example: step 100 of 1000 gives 0.1,
     * and 5 s into a 10 s window gives 0.5, so 0.5 is returned. With maxSteps 0, step 0 gives NaN,
     * which passes no comparison, and step 1 gives infinity.
     */
    private float computeTimeRatio(int maxSteps, int step, long startTime, long deadline) {
        float stopRatio = (step / (float) maxSteps);
        if (deadline > 0 && deadline > startTime) {
            long time = System.currentTimeMillis();
            float timeRatio = (time - startTime) / (float) (deadline - startTime);
            if (timeRatio > stopRatio) {
                stopRatio = timeRatio;
            }
        }
        return stopRatio;
    }

}
