/*
 * A connected group of same-coloured stones, holding its stone positions, liberties and adjacent
 * chains in growable arrays paired with counts. Each array is valid only up to its count, and init
 * resets the counts while reusing the arrays. Copying a set of chains takes two passes: copyFrom
 * copies scalars, stones and liberties and sizes the neighbour array, then remapNeighbors points
 * the copy's neighbours at the matching copies, found through each original neighbour's anchor.
 */
package go.board;

public final class Chain implements Cloneable {
    public int color;
    /**
     * Position of one stone in the chain; removeStone moves it when that stone leaves, and
     * remapNeighbors uses it to index the table of copies.
     */
    public int anchor;
    public int mark;
    public int stoneCount;
    public int libertyCount;
    public int neighborCount;
    /**
     * Positions are stored as shorts, so board indices must fit in a short.
     */
    public short[] stones = new short[20];
    public short[] liberties = new short[20];
    public Chain[] neighbors = new Chain[10];

    Chain() {
    }

    /**
     * Adds without a duplicate check; the array doubles once the count reaches length - 1, so with
     * the default 20 slots, storing a 20th liberty first grows it to 40.
     */
    public void appendLiberty(int pos) {
        if (this.libertyCount == this.liberties.length - 1) {
            short[] old = this.liberties;
            this.liberties = new short[this.liberties.length * 2];
            System.arraycopy(old, 0, this.liberties, 0, old.length);
        }

        this.liberties[this.libertyCount++] = (short)pos;
    }

    /**
     * A linear scan keeps liberties unique; when pos is already listed, nothing changes and false
     * is returned.
     */
    public boolean addLiberty(int pos) {
        for(int i = 0; i < this.libertyCount; ++i) {
            if (this.liberties[i] == pos) {
                return false;
            }
        }

        this.appendLiberty(pos);
        return true;
    }

    /**
     * Same growth rule as appendLiberty; only the used entries are copied across.
     */
    public void appendNeighbor(Chain neighbor) {
        if (this.neighborCount == this.neighbors.length - 1) {
            Chain[] old = this.neighbors;
            this.neighbors = new Chain[this.neighbors.length * 2];
            System.arraycopy(old, 0, this.neighbors, 0, this.neighborCount);
        }

        this.neighbors[this.neighborCount++] = neighbor;
    }

    /**
     * Neighbours are compared by identity, so a chain is listed at most once.
     */
    public boolean addNeighbor(Chain c) {
        for(int i = 0; i < this.neighborCount; ++i) {
            if (this.neighbors[i] == c) {
                return false;
            }
        }

        this.appendNeighbor(c);
        return true;
    }

    public void appendStone(int pos) {
        if (this.stoneCount == this.stones.length - 1) {
            short[] old = this.stones;
            this.stones = new short[this.stones.length * 2];
            System.arraycopy(old, 0, this.stones, 0, this.stoneCount);
        }

        this.stones[this.stoneCount++] = (short)pos;
    }

    /**
     * Grows to stoneCount * 2 + count + 1 when the batch would leave at most one free slot; 15
     * stones plus 10 in a 20-slot array gives 41 slots. Takes the first count entries of
     * positions.
     */
    public void appendStones(short[] positions, int count) {
        if (this.stoneCount + count >= this.stones.length - 1) {
            short[] old = this.stones;
            this.stones = new short[this.stoneCount * 2 + count + 1];
            System.arraycopy(old, 0, this.stones, 0, this.stoneCount);
        }

        System.arraycopy(positions, 0, this.stones, this.stoneCount, count);
        this.stoneCount += count;
    }

    /**
     * Empties the chain by zeroing the counts only; stale entries past the counts are ignored.
     */
    public void init(int color, int pos, int id) {
        this.color = color;
        this.mark = id;
        this.anchor = pos;
        this.stoneCount = 0;
        this.libertyCount = 0;
        this.neighborCount = 0;
    }

    // Neighbour references are not copied here; see remapNeighbors
    public void copyFrom(Chain other) {
        this.color = other.color;
        this.mark = other.mark;
        this.anchor = other.anchor;
        this.stoneCount = other.stoneCount;
        // Each array is replaced only when too small, with 10 spare slots; a larger existing array
        // is reused.
        if (this.stones.length <= this.stoneCount) {
            this.stones = new short[this.stoneCount + 10];
        }

        System.arraycopy(other.stones, 0, this.stones, 0, this.stoneCount);
        this.libertyCount = other.libertyCount;
        if (this.liberties.length <= this.libertyCount) {
            this.liberties = new short[this.libertyCount + 10];
        }

        System.arraycopy(other.liberties, 0, this.liberties, 0, this.libertyCount);
        this.neighborCount = other.neighborCount;
        // Only capacity is ensured here, so entries up to neighborCount still hold old references
        // until remapNeighbors runs.
        if (this.neighbors.length <= this.neighborCount) {
            this.neighbors = new Chain[this.neighborCount + 10];
        }

    }

    /**
     * Needs copyFrom(src) first so that neighborCount matches src. Each neighbour's anchor selects
     * its copy, so clonedChains must be indexed by board position and have an entry at every
     * neighbour's anchor.
     */
    public void remapNeighbors(Chain src, Chain[] clonedChains) {
        Chain[] old = src.neighbors;

        for(int i = this.neighborCount - 1; i >= 0; --i) {
            this.neighbors[i] = clonedChains[old[i].anchor];
        }

    }

    /**
     * Moves the last liberty into the freed slot, so order is not kept; an absent pos is ignored.
     */
    public void removeLiberty(int pos) {
        for(int i = 0; i < this.libertyCount; ++i) {
            if (this.liberties[i] == pos) {
                --this.libertyCount;
                this.liberties[i] = this.liberties[this.libertyCount];
                break;
            }
        }

    }

    /**
     * Same swap removal, reporting whether pos was present.
     */
    public boolean removeLibertyChecked(int pos) {
        for(int i = 0; i < this.libertyCount; ++i) {
            if (this.liberties[i] == pos) {
                --this.libertyCount;
                this.liberties[i] = this.liberties[this.libertyCount];
                return true;
            }
        }

        return false;
    }

    /**
     * Identity match; the last neighbour fills the gap.
     */
    public void removeNeighbor(Chain neigh) {
        for(int i = 0; i < this.neighborCount; ++i) {
            if (this.neighbors[i] == neigh) {
                --this.neighborCount;
                this.neighbors[i] = this.neighbors[this.neighborCount];
                break;
            }
        }

    }

    /**
     * Swap removal; if the anchor stone goes, the anchor becomes whichever stone now sits first.
     */
    public void removeStone(int pos) {
        for(int i = 0; i < this.stoneCount; ++i) {
            if (this.stones[i] == pos) {
                this.stones[i] = this.stones[this.stoneCount - 1];
                --this.stoneCount;
                if (pos == this.anchor) {
                    this.anchor = this.stones[0];
                }
                break;
            }
        }

    }
}
