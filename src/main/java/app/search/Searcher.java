/*
 * Runs one Monte Carlo tree search for Atari Go. search submits a loop of simulations to the given
 * executor, blocks until the loop ends, then picks the root's most visited child. Each simulation
 * copies the real board into a scratch board, descends and expands the UCT tree, and backs the
 * outcome up from the node where it stopped.
 */
package app.search;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.alromex.engine.atarigo.AtariGoBoard;
import net.alromex.engine.atarigo.AtariGoNode;
import net.alromex.engine.atarigo.UCTNode;
import net.alromex.engine.montecarlo.Simulation;

/**
 * Runs the Atari Go UCT search: simulations from the position of a board, within a visit and time
 * budget, on a worker of the given pool.
 */
public class Searcher {

    /**
     * Number of simulations between two checks whether the root is decided.
     */
    private static final int DECIDED_CHECK = 100;

    public static class SearchParams {
        public int visits;
        /**
         * Time budget in milliseconds.
         */
        public long timeLimit;
        public boolean fallback;
        public final int visitFactor;

        /**
         * The int time limit widens to the long field.
         */
        public SearchParams(int visits, int timeLimit, boolean fallback) {
            this(visits, timeLimit, fallback, 1);
        }

        public SearchParams(int visits, int timeLimit, boolean fallback, int visitFactor) {
            this.visits = visits;
            this.timeLimit = timeLimit;
            this.fallback = fallback;
            this.visitFactor = visitFactor;
        }
    }

    /**
     * Grows the tree under root with simulations played on workBoard, which is reset to board's
     * position before each one; board is left unchanged. Stops when the visits or the time are
     * used up, or early when the root is proven or decided. At least one simulation runs.
     *
     * @return the most visited child of the root, or null when it has none
     */
    public UCTNode search(final AtariGoBoard board, final AtariGoBoard workBoard, final AtariGoNode root,
                          final SearchParams params, ExecutorService pool) {
        // The deadline is fixed before submission, so time spent waiting in the pool's queue
        // counts against the budget.
        final long deadline = System.currentTimeMillis() + params.timeLimit;
        Future<?> worker = pool.submit(new Runnable() {
            @Override
            public void run() {
                Simulation sim = new Simulation();
                int done = 0;
                // The budget is checked after each run. For example, with visits 500, isDecided is
                // asked after runs 100, 200, 300, 400 and 500.
                do {
                    simulate(board, workBoard, root, sim);
                    ++done;
                    // A proven result cannot change with more simulations, so the loop stops at
                    // once.
                    if (root.isProvenWin() || root.isProvenLoss()) break;
                    // isDecided is asked only every DECIDED_CHECK runs, not after each one.
                    if (done % DECIDED_CHECK == 0 && root.isDecided(board)) break;
                } while (done < params.visits && System.currentTimeMillis() < deadline
                        && !Thread.currentThread().isInterrupted());
            }
        });
        try {
            // Blocks the caller until the worker ends.
            worker.get();
        } catch (InterruptedException e) {
            // Cancelling with interruption sets the flag that the worker's loop condition reads;
            // the caller's own interrupt flag is restored, and the partial tree is still used
            // below.
            worker.cancel(true);
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // An exception thrown inside the worker comes back unchecked, with its original cause.
            throw new RuntimeException("Search failed", e.getCause());
        }
        // Zero root visits means no simulation completed, so there is no child to choose.
        return root.getVisits() > 0 ? root.mostVisitedChild(board) : null;
    }

    /**
     * One simulation: descends the tree from the root, playing each selected move, until a new
     * node or the end of the game; plays the rest of the game out, then backs the result up.
     */
    private static void simulate(AtariGoBoard board, AtariGoBoard work, AtariGoNode root, Simulation sim) {
        // Resets the scratch board to the real position, so each simulation starts fresh and board
        // stays untouched.
        work.copyBoard(board);
        sim.reset();
        UCTNode node = root;
        boolean over = false;
        // The descent stops at a finished game, at a node with no child to go to, or at a newly
        // reached leaf.
        for (int ply = 0; !over; ply++) {
            UCTNode next = node.select(work, ply, false);
            if (next == null) {
                // No child to try: the pass is the only move left.
                next = node.expandAndSelect(work, ply);
            }
            if (next == null) break;
            node = next;
            over = node.playMove(work, sim);
            if (node.isLeaf()) break;
        }
        // recordSimulation runs only when the descent stopped before the game ended.
        if (!over) {
            work.recordSimulation(sim);
        }
        // Backs up from the last node reached, which is the root itself when no move could be
        // selected.
        node.backpropagate(work, sim);
    }
}
