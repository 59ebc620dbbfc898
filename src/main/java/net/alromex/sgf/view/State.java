/*
 * Holds per-node flags for a walk over a game tree that builds a diagram. The walker sets
 * cacheUpdate, nodesLeft, inDiagram, includeNumbers and figure. The is-methods combine these with
 * the shared Diagram's generation settings to decide what to draw or collect, and clear restores
 * the defaults.
 */
package net.alromex.sgf.view;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import net.alromex.sgf.property.ValueFigure;

@Getter
@Setter
public class State {
	private boolean cacheUpdate;
	private ValueFigure figure;
	/**
	 * Nodes still to go before the current one. The node where this reaches 0 is current, and the
	 * default of 9999 keeps every node far from it.
	 */
	private int nodesLeft = 9999;
	private boolean inDiagram;
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private Diagram diagram;
	private boolean includeNumbers;
	private boolean applyDiagramArea = true;
	
	public State(Diagram diagram) {
		this.diagram = diagram;
	}
	
	public void clear() {
		figure = null;
		nodesLeft = 9999;
		inDiagram = false;
		includeNumbers = false;
		applyDiagramArea = true;
	}
	
	public DiagramGeneration getGeneration() {
		return diagram.getGeneration();
	}

	public boolean isActiveNode() {
		return includeNumbers || inDiagram;
	}
	
	public boolean isGenerateCurrent() {
		return isCurrentNode();
	}
	
	/**
	 * A cache update is never treated as the current node.
	 */
	public boolean isCurrentNode() {
		return !cacheUpdate && nodesLeft == 0;
	}
	
	/**
	 * The current node always gets markings; any other node gets them only when it is active and
	 * the generation collects markings.
	 */
	public boolean isGenerateMarking() {
		if (isCurrentNode())
			return true;
		
		if (!isActiveNode())
			return false;
		
		return getGeneration().isCollectMarking();
	}
	
	/**
	 * Print generation never collects captures. Otherwise, nodes close enough to the current one
	 * do: with showLastNumbers 3, nodesLeft 0, 1 and 2 qualify.
	 */
	public boolean isCollectCaptured() {
		if (getGeneration().isPrintGeneration())
			return false;
		else
			return isCurrentNode() || nodesLeft < getGeneration().getShowLastNumbers();
	}
	
	public boolean isCollectComment() {
		if (!isInDiagram())
			return false;
		
		return getGeneration().isCollectComment();
	}
	
	/**
	 * Captured stones are removed outside printing, during cache updates and on inactive nodes.
	 * While printing an active node, the figure decides, and without a figure they are kept.
	 */
	public boolean isRemoveCaptured() {
		if (cacheUpdate || !isActiveNode() || !getGeneration().isPrintGeneration()) {
			return true;
		}
		
		return getFigure() != null ? getFigure().isRemoveCaptured() : false;
	}
	
	public boolean isScaleNumbers() {
		if (!getGeneration().isPrintGeneration() || getFigure() == null) {
			return getGeneration().isScaleNumbersDefault();
		}
		
		return getFigure().isScaleNumbers();
	}
	
	/**
	 * When printing, numbers show if there is no figure, or if both includeNumbers and the figure
	 * allow them.
	 */
	public boolean isVisibleNumbers() {
		if (!isActiveNode()) {
			return false;
		} else if (getGeneration().isPrintGeneration()) {
			if (getFigure() != null)
				return isIncludeNumbers() && getFigure().isShowNumbers();
			else
				return true;
		} else {
			return nodesLeft < getGeneration().getShowLastNumbers();
		}
	}
	
	public boolean isShowErrors() {
		return isCurrentNode() || isActiveNode()
				|| !getGeneration().isPrintGeneration() && isInDiagram();
	}
	
}
