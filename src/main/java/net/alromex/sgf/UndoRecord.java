/*
 * Holds one undoable change to the game tree and replays it in either direction. The type code
 * picks the action: 1 for added nodes, 2 for removed nodes, 3 for changed node data; for 1 and 2
 * the parent and child indices say where the targets sit. Node data is copied when the record is
 * built and copied again on the first undoIt call, and redoIt restores that second copy. Both
 * methods act on the Game given to the constructor and return the location to show afterwards.
 */
package net.alromex.sgf;

public class UndoRecord {

	// 1: nodes added, 2: nodes removed, 3: node data modified
	private int type;

	/**
	 * Child positions under parent, one per target; unused for type 3.
	 */
	private int[] indices;

	private Location parent;

	/**
	 * Node data at construction (undo) and at the first undo (redo); entries for targets that are
	 * not Nodes stay null.
	 */
	private Node.NodeDataCopy[] redoCopies;
	private Node.NodeDataCopy[] undoCopies;

	private boolean hasRedoCopies = false;

	private Location undoLocation;

	/**
	 * The locations changed; type 3 needs only these and the data copies.
	 */
	private Location targets[];

	// alternate location for undo/redo, eg undoing/redoing a new variation has
	// you in a different location.
	private Location alternateLocation;

	private Location currentLocation;

	private Game game;

	public UndoRecord(Game game, int type, Location node, Location newLoc) {
		this.game = game;
		this.type = type;
		this.targets = new Location[]{node};
		this.undoCopies = copyData(targets);
		if(this.type != 3) {
			parent = node.getParent();
			// The node must still be attached here, since its index is read from its parent; the
			// next constructor takes the index explicitly instead.
			indices = new int[]{parent.getIndex(node)};
			this.alternateLocation = newLoc;
		}
	}

	private Node.NodeDataCopy[] copyData(Location[] targets) {
		Node.NodeDataCopy[] nodeCopies = new Node.NodeDataCopy[targets.length];
		for(int i = 0; i < targets.length; ++i){
			Location loc = targets[i];
			if(loc instanceof Node) {
				Node node = (Node) loc;
				nodeCopies[i] = node.getDataClone();
			}
		}
		return nodeCopies;
	}

	public UndoRecord(Game game, int type, Location node, Location newLoc,
			int index) {
		this.game = game;
		this.type = type;
		this.targets = new Location[]{node};
		this.undoCopies = copyData(targets);
		if(this.type != 3) {
			parent = node.getParent();
			indices = new int[]{index};
			this.alternateLocation = newLoc;
		}
	}

	public UndoRecord(Game game, int type, Location parent,
			Location[] targets, Location newLoc, int[] indices) {
		this.game = game;
		this.type = type;
		this.targets = targets;
		this.undoCopies = copyData(targets);
		if(this.type != 3) {
			this.parent = parent;
			this.indices = indices;
			this.alternateLocation = newLoc;
		}
	}

	public Location[] getTarget() {
		return targets;
	}

    public int getType()
    {
        return type;
    }

    public Location getUndoLocation()
    {
        return undoLocation;
    }

    public void setUndoLocation(Location loc)
    {
        undoLocation = loc;
    }

    /**
     * Reapplies the change: type 3 restores the post-change data, type 1 reinserts the targets and
     * then their data, type 2 removes them again. Type 1 returns the parent when there are no
     * targets; any other type returns the location saved by the last undoIt.
     */
    public Location redoIt(Game game2) {
		switch (type) {
		case 3: // node data modified
			game.restoreNodeData(targets, redoCopies);
			return null;
		case 1: {
			// add back, then modify back.
			game.insertLocationsAt(parent, targets, indices);
			game.restoreNodeData(targets, redoCopies);
			return targets.length == 0 ? parent : targets[0];
		}
		case 2: {
			game.removeLocations(parent, targets, indices, alternateLocation);
			return alternateLocation;
		}
		}
		return currentLocation;
	}

	public Location undoIt(Game game2, Location currentLocation2) {
		// Data as it stands before the first undo is the state redo must return to, so it is
		// copied once and kept for every later redo.
		if(!hasRedoCopies) {
			redoCopies = copyData(targets);
			hasRedoCopies = true;
		}
		currentLocation = currentLocation2;
		// Type 1 removes the added targets and moves to alternateLocation; type 2 reinserts and
		// restores the removed ones and shows the first of them.
		switch (type) {
		case 3: // swap back
			game.restoreNodeData(targets, undoCopies);
			return null;
		case 1: // remove the nodes
			game.removeLocations(parent, targets, indices, alternateLocation);
			return alternateLocation;
		case 2:
			game.insertLocationsAt(parent, targets, indices);
			game.restoreNodeData(targets, undoCopies);
			return targets[0];
		}
		return undoLocation != null ? undoLocation : targets[0];
	}

}
