/*
 * A Location whose children are the nodes of one line of play in a Game, iterable in order. It
 * tracks the game's version so updateCached asks the game to rebuild its diagram only after the
 * game has changed.
 */
package net.alromex.sgf;

import java.util.Iterator;

public final class Variation extends Location implements Iterable<Node> {

	/** The version of the game used to update the cached properties. */
	private int cachedVersion;

	private Game game;

	public Variation(Game game) {
		this.game = game;
	}

	@Override
	void attachTo(Game game, Location parent) {
		super.attachTo(game, parent);
		this.game = game;
		// Setting the cache one behind the game's version forces the next updateCached to refresh
		// after attaching to a parent.
		if (parent != null) {
			cachedVersion = game.getVersion() - 1;
		}
	}

	public void updateCached() {
		if (game != null && cachedVersion != game.getVersion()) {
			cachedVersion = game.getVersion();
			game.updateDiagram(this);
		}
	}

	public Node getParentNode(boolean mainLine) {
		return mainLine ? getSiblingParent() : getParentNode();
	}

	public Node getParentNode() {
		return (Node) getParent();
	}

	/**
	 * Returns the node after the parent node via getNext, or null when this variation has no
	 * parent node.
	 */
	public Node getSiblingParent() {
		Node parentNode = getParentNode();
		if (parentNode == null)
			return null;
		return parentNode.getNext();
	}

	@Override
	Location findRoot() {
		return new Variation(null);
	}

	public Game getGame() {
		return game;
	}

    public Node getLastNode() {
        return getNodeAt(getChildCount()-1);
    }

	public Node getNodeAt(int index) {
		return (Node)getChildAt(index);
	}

	@Override
	public Iterator<Node> iterator() {
		return new Iterator<Node>(){
			int x = 0;


			@Override
			public Node next() {
				return getNodeAt(x++);
			}

			@Override
			public boolean hasNext() {
				// Child count is read on every call, so the iterator follows nodes added or
				// removed while iterating.
				return x < getChildCount();
			}
		};
	}

}
