/*
 * Snapshot of one playout: the chosen move, the board's move count, and the board's per-color
 * values for colors 1 and 2. setState copies these from a UCTBoard. clone gives each copy its own
 * array, so later changes to one copy never reach another.
 */
package net.alromex.engine.montecarlo;

public class Simulation implements Cloneable {
    protected int lastY;
    protected int move;
    /**
     * Index 0 is unused; slots 1 and 2 hold the values for the two colors.
     */
    protected int[] liberties = new int[3];

    protected boolean finished;

    @Override
    public Object clone() {
        try {
            Simulation sim = (Simulation) super.clone();
            // A fresh array keeps the clone independent; slot 0 is not copied and stays 0.
            sim.liberties = new int[3];
            sim.liberties[1] = liberties[1];
            sim.liberties[2] = liberties[2];
            return sim;
        }
        catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone does not throw and this branch is not
            // reached.
            return null;
        }
    }

    public void setState(int move, UCTBoard board) {
        this.move=move;
        lastY = board.moveCount;
        liberties[1] = board.colorCounts[1];
        liberties[2] = board.colorCounts[2];
    }

    @Override
    public String toString() {
        var libs = getLiberties();
        return "simulation: " + getMove() + " " + getLastY() + " " + libs[1] + " " + libs[2];
    }

    /**
     * Clears only the move; the move count, the color values and finished keep their values.
     */
    public void reset() { move=0; }

    public int[] getLiberties() {
        // Returns the live array, so a caller's writes change this simulation.
        return liberties;
    }

    public int getLastY() { return lastY; }

    public int getMove() { return move; }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
