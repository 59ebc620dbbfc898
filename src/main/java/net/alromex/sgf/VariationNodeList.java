/*
 * Presents the nodes on the path from the root variation down to a given variation as one
 * read-only list, without copying them. variations holds the chain leaf first and root last; each
 * ancestor contributes its nodes up to the branch point and the leaf contributes all of them. A
 * game pre-change listener, attached through a weak proxy, drops deleted variations from the
 * chain.
 */
package net.alromex.sgf;

import java.util.AbstractList;
import java.util.ArrayList;

import net.alromex.util.WeakListenerProxy;

class VariationNodeList extends AbstractList<Node> implements
		GamePreChangeListener {

	ArrayList<Variation> variations = new ArrayList<Variation>();

	VariationNodeList(Variation var, Game game) {
		// Climbs through grandparents, the variation holding the parent node, so index 0 is the
		// given variation and the last entry is the root.
		while(var != null) {
			variations.add(var);
			var = (Variation)var.getGrandParent();
		}
		new GamePreChangeListenerProxy(this, game);
	}

	private int segmentSize(int index) {
		Variation var = variations.get(index);
		// For an ancestor the count runs up to and including the node the next variation branches
		// from, e.g. a branch at child 2 gives 3.
		if(index == 0) {
			return var.getChildCount();
		}
		return var.getIndex(variations.get(index-1).getParentNode())+1;
	}

	@Override
	public Node get(int index) {
		// Walks from the root end, subtracting each segment: a root segment of 3 and a leaf of 4
		// make get(5) the leaf's node 2.
		for(int i = variations.size()-1; i >= 0; --i){
			Variation var = variations.get(i);
			int sz = segmentSize(i);
			if(index < sz) return var.getNodeAt(index);
			index -= sz;
		}
		throw new IndexOutOfBoundsException();
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractCollection#contains(java.lang.Object)
	 */
	@Override
	public boolean contains(Object o) {
		if(!(o instanceof Node))
			return false;
		Node n = (Node)o;
		Location var =n.getParentVariation();
		int index = variations.indexOf(var);
		if(index < 0) return false;
		return var.getIndex(n) < segmentSize(index);
	}

	@Override
	public void gamePreModification(GamePreChangeEvent event) {
		// The last remaining variation is never removed, so the list keeps at least one segment.
		if(variations.size() == 1) return;
		variations.removeAll(event.getDeletedLocations());
	}

	@Override
	public int indexOf(Object o) {
		if(!(o instanceof Node))
			return -1;
		Node n = (Node)o;
		Location node = n.getParentVariation();
		if(node == null)
			return -1;
		int index = node.getIndex(n);
		int varIndex = variations.indexOf(node);

		if(varIndex < 0 || index >= segmentSize(varIndex))
			return -1;

		// Adds the sizes of every segment nearer the root to give the list position, e.g. leaf
		// node 1 after a root segment of 3 is at 4.
		while(++varIndex < variations.size()) {
			index += segmentSize(varIndex);
		}
		return index;
	}

	@Override
	public int size() {
		int size = 0;
		for(int varIndex = 0; varIndex < variations.size(); ++varIndex) {
			size += segmentSize(varIndex);
		}
		return size;
	}

	/**
	 * Implementation of GamePreChangeListener using a weak reference.
	 */
	static class GamePreChangeListenerProxy extends
			WeakListenerProxy<Game, GamePreChangeListener> {

		GamePreChangeListenerProxy(GamePreChangeListener l, Game view) {
			super(l, view);
		}

		@Override
		protected void attachListener(Game c, GamePreChangeListener p) {
			c.addGamePreChangeListener(p);

		}

		@Override
		protected GamePreChangeListener createListener() {
			// Forwards events only while getListener still returns the wrapped list.
			return new GamePreChangeListener(){
				@Override
				public void gamePreModification(GamePreChangeEvent event) {
					GamePreChangeListener l = getListener();
					if(l != null) l.gamePreModification(event);
				}
			};
		}

		@Override
		protected void detachListener(Game c, GamePreChangeListener p) {
			c.removeGamePreChangeListener(p);
		}

	}

}
