/*
 * Runs a parallel Monte Carlo tree search over a Go position. runSearchLoop descends the tree on
 * the calling thread with runSimulation, which adds virtual loss and expands nodes. It hands each
 * leaf to a SimulationTask on a thread pool, where the board is rebuilt for that node and played
 * out, then takes finished tasks back from completedQueue and backpropagates along parent links.
 * Descent and backpropagation both stay on the search thread; workers only fill boards and play
 * out. Per-search fields (rootNode, bestChild, uctParams, executor, threadStates, stats) are set
 * by runSearchLoop and cleared at its shutdown.
 */
package go.mcts;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import go.board.GoBoard;
import go.board.GoBoard2;
import go.board.MoveStack;
import go.search.MoveSequence;
import go.search.MoveStats;
import go.search.PlayoutHandler;
import go.search.PlayoutHandlerFactory;
import go.search.PlayoutState;
import go.search.ScoreBoard;
import go.search.SearchExecutor;
import go.search.UctParams;

import net.alromex.sgf.GameConf;
import net.alromex.sgf.GameConfDefaults;
import net.alromex.sgf.SGFUtil;
import net.alromex.util.FastRandom;

public class GoMctsEngine implements MoveFilter, GameConf{

    private static final Logger logger = Logger.getLogger(GoMctsEngine.class.getName());


    // percent chance that accept() lets a move through, indexed by its type
    public static final int[] winRateThresholds = {
            90, 95, 90, 50, 80, 70
    };

    public static final int[] emptyArray = {};

    /**
     * scale factors returned by getScaleFactor
     */
    public static final float scaleFactors[] = {
            0.2f,
            0.1f,
            1000.0f
    };

    /**
     * Static, so every engine and every thread calling accept draws from this one generator.
     */
    static final FastRandom random = new FastRandom();

    private MctsNode rootNode, bestChild;
    /**
     * Holds the latest result of EarlyStopPolicy.computeStopRatio; runSearchLoop also compares it
     * with 0.3 before giving the most visited child a move cache.
     */
    private float winRate;
    private long startTimeMillis;
    /**
     * Counts the SimulationTask objects created; it grows only in submitSimulation and falls only
     * while runSearchLoop drains at shutdown.
     */
    private int activeSimulations;
    private int threadCount;
    private UctParams uctParams;
    private ThreadPoolExecutor executor;
    private LinkedBlockingQueue<SimulationTask> completedQueue;

    protected SearchStats stats;

    protected boolean raveEnabled = true;
    /**
     * runSearchLoop creates this per search so each worker thread gets its own PlayoutHandler from
     * simulation.createState; it is null between searches.
     */
    ThreadLocal<PlayoutHandler> threadStates;

    /**
     * simulation implementation
     */
    PlayoutHandlerFactory simulation = new SearchStateFactory();

    private int boardSize;
    private int numPoints;
    protected short[] vertices;
    /**
     * Komi is doubled and rounded so that half points fit in an int: 6.5 becomes 13.
     */
    private int komiTimes2;

    public GoMctsEngine() {
    }

    private void submitSimulation(SimulationTask task) {
        // A null task means no finished task was available to reuse, so a new one is made and
        // counted.
        if (task == null) {
            task = new SimulationTask(newBoardState(),
                    newSimulationState(),
                    completedQueue);
            activeSimulations++;
        }
        task.state.reset();
        // Tree descent runs here on the submitting thread before the task is queued, so the worker
        // only receives the leaf already chosen; bestChild is the hint for the first step below
        // the root.
        task.node = runSimulation(rootNode, bestChild, task.state.sequence);
        executor.execute(task);
    }

    class SimulationTask implements Runnable {
        final PlayoutBoard board;
        final PlayoutState state;
        MctsNode node;
        final LinkedBlockingQueue<SimulationTask> queue;

        SimulationTask(PlayoutBoard board, PlayoutState state,
                       LinkedBlockingQueue<SimulationTask> queue) {
            this.board = board;
            this.state = state;
            this.queue = queue;
        }

        @Override
        public void run() {
            try {
                node.fillBoard(GoMctsEngine.this, board);
                threadStates.get().applyState(board, state);
            } catch (RuntimeException e) {
                System.err.println("mc error: " + e);
                throw e;
            }
            try {
                queue.put(this);
            } catch (InterruptedException ignore) {
            }
        }
    }

    private void updateUctParams(MctsNode node) {
        if (node != null && node.getVisits() >= 15)
            adjustUctMoveSelection(node);
    }

    /**
     * Lowers the bias the further the node's win ratio is from 0.5 beyond 0.2. Example: 90 wins in
     * 100 visits gives balance 0.4 and bias 0.98 − 2.6 × 0.2 = 0.46, while 60 in 100 gives balance
     * 0.1 and keeps 0.98.
     */
    private void adjustUctMoveSelection(MctsNode node) {
        float balance = Math.abs(0.5f - node.getWins() / (float) node.getVisits());
        float bias = 0.98f;
        if (balance > 0.2) {
            bias -= 2.6f * (balance - 0.2f);
        }
        uctParams = new UctParams(bias, boardSize * 2);
    }

    private SimulationTask pollCompletedTask() {
        SimulationTask workDone = null;
        try {
            // Waits at most 200 ms. A timeout returns null, which submitSimulation treats as a
            // request for a new task, so the task count can grow past the loop's threshold while
            // workers are slow.
            workDone = completedQueue.poll(200, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
        if (workDone != null) {
            stats.simulations.incrementAndGet();
            backpropagate(workDone.node, workDone.state);
        }
        return workDone;
    }


    /**
     * Runs one simulation path through the tree, stopping at a leaf node.
     * Optionally copies the node sequence into <code>seq</code>.
     * Returns the leaf node reached.
     */
    public MctsNode runSimulation(MctsNode node, MctsNode hint, MoveSequence seq) {
        // edges counts consecutive edge nodes and is reset by a move node; ply counts every step
        // down.
        int edges = 0;
        int ply = 0;
        while (true) {
            if (!node.hasChildren()) {
                expandIfNeeded(node, edges, ply);
            }
            onNodeCreated(node);
            // Virtual loss goes on every node visited, including the returned leaf, so parallel
            // descents are steered off this path before results come back.
            node.addVirtualLoss(4);
            if (!node.hasChildren()) {
                return node;
            }
            boolean forced = node.isForced();
            node = node.bestChild(this, hint);
            // The hint only applies to the choice directly below the starting node.
            hint = null;
            if (node.isEdge()) {
                edges++;
            } else {
                if (seq != null) {
                    seq.add(node.color, node.move, forced);
                }
                edges = 0;
            }
            ply++;
        }
    }

    /**
     * Walks from the leaf to the root through parent links, with each node weighted by the factor
     * from priorScale(score). Move statistics are updated only on nodes with children, and only
     * when the state carries a sequence.
     */
    public void backpropagate(MctsNode node, PlayoutState state) {
        float factor = priorScale(state.score);
        while (node != null) {
            // A positive score favours color 1: a color-1 node counts a win on a positive score,
            // and any other color on a negative one. For example, score −5 is a win for a node of
            // color 2.
            float value = (node.color == 1) ? 1 : -1;
            value *= state.score;
            boolean winner = value > 0;
            node.recordVisit(-3, winner ? 1 : 0, factor);
            if (state.sequence != null && node.hasChildren()) {
                node.updateStats(state, SGFUtil.swapColor(node.color), factor, value);
            }
            MoveStats stats = node.moveStats;
            if (stats != null) stats.update(state);
            node = node.parent;
        }
    }

    /**
     * Rebuilds the node's position on a fresh board and asks whether the game is settled, using
     * the node's move cache and the given score board.
     */
    public boolean isResignable(MctsNode node, ScoreBoard stats) {
        PlayoutBoard board = newBoardState();
        node.fillBoard(this, board);
        boolean done = board.isSettled(this, node.moveStats, stats);
        return done;
    }

    public MctsNode createRootNode(GoBoard2 board) {
        // The root gets move 0 and board.opponent as its color, so createChildren gives its
        // children the swapped color; initCache gives the root a move cache from the start.
        MctsNode n = new MctsNode(this, 0, board.opponent,
                null, board);
        initCache(n);
        return n;
    }

    protected void expandIfNeeded(MctsNode node, int edges, int ply) {
        // Expansion stops after three consecutive edge nodes, and below the root a node first
        // needs at least 3 visits. Example: a node at ply 2 with 2 visits stays a leaf for this
        // descent.
        if (edges < 3 && (ply < 1 || node.getVisits() >= 3)) {
            expandNode(node, null, ply, false);
        }
    }

    public void expandNode(MctsNode node, PlayoutBoard board, int ply, boolean expandAll) {
        if (node.hasChildren()) {
            return;
        }
        if (board == null) {
            board = newBoardState();
            node.fillBoard(this, board);
        }
        node.forced = board.isKoActive();
        // createChildren plays trial moves on the board; undoing to this marker returns a
        // caller-supplied board to the position it arrived with.
        int marker = board.moveCount;
        MctsNode[] children = createChildren(node, board, ply, expandAll);
        node.setChildren(children);
        if (children != null)
            stats.nodes.addAndGet(children.length);
        board.undoTo(marker);
    }

    public MctsNode[] createChildren(MctsNode node, PlayoutBoard board, int ply, boolean expandAll) {
        // Indexed by board point, so a move offered several times by selectMove maps to one node
        // whose priors add up.
        final MctsNode[] childByPoint = new MctsNode[board.getArraySize()];
        // An AtomicInteger serves as a counter the anonymous visitor can change, since plain
        // locals captured there must be effectively final.
        final AtomicInteger count = new AtomicInteger();
        final int color = SGFUtil.swapColor(node.color);
        int[] distances = new int[board.getArraySize()];
        board.computeDistances(board.getMoveFromEnd(0), board.getMoveFromEnd(1), distances, 4);
        MoveStack patternMoves = new MoveStack(board.getSizeInfo().points);
        patternMoves.shuffleAll();
        NeighborVisitor visitorCopy = new NeighborVisitor() {
            @Override
            public boolean visit(int move, int type, int patval) {
                // Move 1 is never created by the visitor; it can only be added in the final slot
                // after the loop below.
                if (move == 1) return false;
                MctsNode next = childByPoint[move];
                if (next == null) {
                    next = new MctsNode(GoMctsEngine.this, move, color, node, null);
                    childByPoint[move] = next;
                    count.addAndGet(1);
                }

                // Each prior adds equal visits and wins, raising the prior count at a win ratio of
                // 1. Type 1 with patval above 1 adds 30, other type 1 adds 15, and type 2 adds 10;
                // other types create the node with no bonus.
                if (type == 1) {
                    if (patval > 1) {
                        next.priorVisits += 30;
                        next.priorWins += 30;
                    } else {
                        next.priorVisits += 15;
                        next.priorWins += 15;
                    }
                } else if (type == 2) {
                    next.priorVisits += 10;
                    next.priorWins += 10;
                }
                return false;
            }
        };
        // Keeps drawing moves, each passed to the visitor, until selectMove returns 1.
        while (board.selectMove(visitorCopy, patternMoves, this, true) != 1)
            ;
        // One extra slot holds the move-1 node. Because invalid moves are skipped, entries between
        // the last filled child and the final slot stay null, as does the final slot unless it is
        // filled below.
        final MctsNode[] nodes = new MctsNode[count.get() + 1];
        MoveStack tmpMoves = new MoveStack();
        int nSafe = 0;
        int nodeCount = 0;
        // Walking vertices rather than following the visitor's order gives the children a fixed
        // board order.
        for (int i = 0; i < vertices.length; i++) {
            final short move1 = vertices[i];
            MctsNode next = childByPoint[move1];
            if (next != null) {
                if (!board.isValidMove(move1)) {
                    continue;
                }
                nodes[nodeCount++] = next;
                int dist = distances[move1];
                if (dist < MctsNode.counts.length) {
                    int score = MctsNode.counts[distances[move1]];
                    next.priorVisits += score;
                    next.priorWins += score;
                }
                final int height = board.lineHeight(move1);
                // bonus for eye points on the lowest lines
                if (height <= 2 && board.isEye(move1, 3)) {
                    // Adding visits without wins lowers the prior ratio: 10 prior wins over 10
                    // visits becomes 10 over 20.
                    if (height <= 1) {
                        next.priorVisits += 10;
                    } else {
                        next.priorVisits += 10;
                        next.priorWins += 10;
                    }
                }
                int libs = board.getLibertiesOf(move1);
                // For points with fewer than 3 liberties, the point is played and the follow-up
                // check runs on that position before undoing; a non-empty tmpMoves adds visits
                // only, which lowers the prior ratio.
                if (libs < 3) {
                    // few liberties: play the point and look for follow-up moves
                    int marker = board.moveCount;
                    board.playPoint(move1);
                    board.isLegalFor(move1, PlayoutBoard.patternSimple, tmpMoves);
                    final boolean goodMove = (tmpMoves.size() > 0);
                    if (goodMove) {
                        next.priorVisits += 10;
                    }
                    board.undoTo(marker);
                } else {
                    nSafe++;
                }
            }
        }
        // The move-1 node is always offered at the root, where runSearchLoop passes expandAll;
        // elsewhere it appears only when fewer than 3 candidates had 3 or more liberties.
        if (expandAll || nSafe < 3) {
            nodes[nodes.length - 1] = new MctsNode(this, 1, color, node, null);
        }
        return nodes;
    }

    /**
     * Recurses up to maxDepth into at most the first 20 sorted children. It keeps only those with
     * more than a tenth of the top child's visits and more than minVisits; with a top of 500
     * visits, a child needs at least 51. The star prefix is cut from a 22-character string, so
     * level must stay below 22.
     */
    public void printTree(PrintStream out, int minVisits, int maxDepth, MctsNode node, int level) {
        final UctParams params = getUctParams();
        out.printf("%s %6d  %4s  %1s%6.4f score %5.1f %5.1f scaled %6.4f rave %6.4f \n",
                "**********************".substring(0, level + 1),
                node.getVisits(),
                node.position().toScreenCoord(node),
                (level & 1) == 0 ? "-" : "+",
                node.getWinRate(),
                node.getScore(),
                Math.sqrt(node.getVariance()),
                node.estimate(params),
                node.rankScoreFor(this)
        );
        if (maxDepth <= level) {
            return;
        }
        List<MctsNode> list = node.sortedChildren(this);
        if (list.isEmpty()) {
            return;
        }
        if (list.size() > 20) {
            list = list.subList(0, 20);
        }
        MctsNode top = list.get(0);
        for (MctsNode child : list) {
            if (child.getVisits() > top.getVisits() / 10 &&
                    child.getVisits() > minVisits) {
                printTree(out, minVisits, maxDepth, child, level + 1);
            }
        }
    }

    public ScoreBoard finalScore(MctsNode node) {
        PlayoutBoard board = newBoardState();
        node.fillBoard(this, board);
        ScoreBoard est = board.estimateTerritory(this, node.moveStats);
        return est;
    }

    public SearchResult2 search(GoBoard2 board, int maxIterations, long deadline) {
        // Works on a fresh board filled by copyBoard. Win-rate stopping is off, so only
        // maxIterations and the deadline end the search, and progress is logged to System.err.
        GoBoard2 current = newBoardState();
        current.copyBoard(board);
        current.verifyState();
        MctsNode root = createRootNode(current);
        SearchResult2 result = new SearchResult2();
        EarlyStopPolicy policy = new EarlyStopPolicy();
        policy.enabled = false;
        runSearchLoop(System.err, root, maxIterations, deadline, result, policy);
        return result;
    }

    public MctsNode runSearchLoop(PrintStream out,
                                  MctsNode firstNode, final int maxIterations, final long deadline,
                                  SearchResult2 result, EarlyStopPolicy stopper) {
        startTimeMillis = System.currentTimeMillis();
        rootNode = firstNode;
        // Each search starts with bias 1.0, which updateUctParams replaces during the loop.
        uctParams = new UctParams(1.0f, boardSize * 2);
        resetStats();
        if (out != null)
            out.println("** Simulation start **");
        bestChild = null;
        winRate = 0;
        int boardSize = this.boardSize;
        final PlayoutBoard playoutBoard = new PlayoutBoard(this, boardSize, boardSize);
        firstNode.replay(playoutBoard);
        simulation.setBoard(playoutBoard);
        threadStates = new ThreadLocal<PlayoutHandler>() {
            @Override
            protected PlayoutHandler initialValue() {
                return simulation.createState();
            }
        };
        completedQueue = new LinkedBlockingQueue<>();
        // An executor set through setExecutor is used as it is; otherwise one is built with 16
        // threads unless threadCount was set. Either way it is shut down and cleared at the end,
        // so each search needs a new one.
        if (executor == null) {
            if (threadCount == 0) {
                threadCount = 16;
            }
            setExecutor(new SearchExecutor(1000L,
                    TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    threadCount,
                    (threadCount + 1) / 2));
        }
        onRootSet(firstNode);
        // Expanding the root with expandAll puts the move-1 child among its children.
        expandNode(firstNode, null, 0, true);
        MctsNode result2 = null;
        int hSteps = 0;
        while (true) {
            SimulationTask workDone = null;
            // Once 2 × processors − 1 tasks exist (15 on 8 processors), each round waits for a
            // finished task and reuses it; below that, null makes submitSimulation create a new
            // one.
            if (activeSimulations >=
                    Runtime.getRuntime().availableProcessors() * 2 - 1)
                workDone = pollCompletedTask();
            submitSimulation(workDone);
            // Refreshes bestChild, the move cache and the UCT parameters when the completed count
            // is a multiple of 8. The count does not change on rounds that complete nothing, so
            // the refresh repeats on each such round, for example every round before the first
            // completion.
            if (stats.simulations.get() % 8 == 0) {
                MctsNode mostVisited = firstNode.mostVisitedChild();
                bestChild = mostVisited;
                if (winRate > 0.3f &&
                        mostVisited != null &&
                        mostVisited.moveStats == null) {
                    this.initCache(mostVisited);
                }
                result2 = firstNode.select(this);
                updateUctParams(result2);
            }
            // hSteps counts submissions, not completed simulations, so maxIterations bounds the
            // tasks handed out.
            winRate = stopper.computeStopRatio(maxIterations, hSteps, startTimeMillis, deadline, firstNode, result2);
            if (winRate >= 1.0f) {
                break;
            }
            hSteps++;
        }
        if (out != null)
            out.println("Shutdown started");
        // Drains one poll per created task; each poll waits at most 200 ms and the count drops
        // even on a timeout, so a task lost to an exception delays shutdown but cannot hang it.
        while (activeSimulations > 0) {
            pollCompletedTask();
            activeSimulations--;
        }
        executor.shutdownNow();
        try {
            executor.awaitTermination(20L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignore) {
        }
        executor = null;
        this.onShutdown();
        threadStates = null;
        simulation.setBoard(null);
        if (out != null)
            out.println("Shutdown complete");
        if (result != null) {
            // Receives the number of completed simulations.
            result.setDepth(stats.simulations.get());
            result.setResigned(this.shouldResign(out, stopper, firstNode));
            result.setStats(this.finalScore(firstNode));
            result.setFinished(this.isResignable(firstNode, result.getStats()));
        }
        result2 = firstNode.select(this);
        if (out != null) {
            out.printf("Simulation: %s\n", simulation.getClass().getName());
            final int maxSeqLen = 10;
            List<Object> seq = new ArrayList<>();
            MctsNode n = result2;
            // Follows select from the chosen child for at most 10 moves.
            for (int i = 0; i < maxSeqLen && n != null; i++) {
                seq.add(playoutBoard.getIndexPos(n.move).toGtpPos(result2));
                n = n.select(this);
            }
            out.printf("expected sequence: %s\n", seq);
            long ms = System.currentTimeMillis() - startTimeMillis;
            out.printf("Time: %d stats: %s \n", ms, stats);
            out.println("Scoring at end: " + uctParams.scoreRange + " " + uctParams.bias);
            printSummary(out, 10, 3);
        }
        return result2;
    }


    public GoMctsEngine(int boardSize, double komi) {
        this();
        // newBoardState reads boardSize, so it is set first. komiTimes2 is still 0 for that board,
        // which is used only for its array size and point list.
        this.boardSize = boardSize;
        GoBoard board = newBoardState();
        this.numPoints = board.getArraySize();
        this.vertices = board.getSizeInfo().points;
        this.komiTimes2 = (int) Math.round(komi * 2);
    }

    public GoMctsEngine(GameConf conf) {
        // Only the X size of conf is used, and komi is fixed at 6.5.
        this(conf.getXSize(), 6.5);
    }

    protected void onRootSet(MctsNode root) {
    }

    protected void onShutdown() {
    }

    protected float priorScale(int ply) {
        // Computes 2N·s / (4N + |s|) for board size N. The result has the sign of s and a size
        // below 2N; on 19×19, s = 10 gives 380 / 86 ≈ 4.42, and s = 0 gives 0.
        return (float) (2 * boardSize * ply) / (4 * boardSize + Math.abs(ply));
    }

    @Override
    public boolean accept(int typeOfPoint) {
        // floorMod keeps the draw in 0..99 even for a negative nextInt, so type 3 with threshold
        // 50 passes half the time; a type outside 0..5 throws ArrayIndexOutOfBoundsException.
        boolean b = Math.floorMod(random.nextInt(), 100) < winRateThresholds[typeOfPoint];
        return b;
    }

    public void initCache(MctsNode node) {
        node.moveStats = new MoveStats(numPoints);
    }

    protected void onNodeCreated(MctsNode node) {
    }

    protected PlayoutState newSimulationState() {
        return new PlayoutState(numPoints, raveEnabled);
    }

    public PlayoutBoard newBoardState() {
        return new PlayoutBoard(this, boardSize, boardSize, komiTimes2);
    }

    @Override
    public int getBoardAreaSize() {
        return boardSize * boardSize;
    }

    @Override
    public int getXSize() {
        return boardSize;
    }

    @Override
    public int getYSize() {
        return boardSize;
    }

    public ScoreBoard newScoreBoard() {
        return new ScoreBoard(numPoints);
    }

    protected void resetStats() {
        setStats(new SearchStats());
    }

    @Override
    public boolean inBoard(int x, int y) {
        return GameConfDefaults.inBoard(this, x, y);
    }

    public UctParams getUctParams() {
        return uctParams;
    }

    public float getScaleFactor(int type) {
        return scaleFactors[type];
    }

    public short[] getEmptyPoints() {
        // Returns the vertices array itself, the same one createChildren iterates, so a caller's
        // changes show up in later expansions.
        return vertices;
    }

    public int getBoardSize() {
        return boardSize;
    }

    public void printSummary(PrintStream out, int minVisits, int maxDepth) {
        printTree(out, minVisits, maxDepth, rootNode, 0);
    }

    public boolean shouldResign(PrintStream stream, EarlyStopPolicy policy, MctsNode root) {
        return policy.checkResign(stream, this, root);
    }

    public void setExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    protected static class SearchStats {
        AtomicInteger simulations = new AtomicInteger();
        AtomicInteger nodes = new AtomicInteger();

        @Override
        public String toString() {
            return "nodes=" + nodes + "; simulations=" + simulations;
        }
    }

    protected void setStats(SearchStats stats) {
        this.stats = stats;
    }
}
