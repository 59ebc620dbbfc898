/*
 * Shows a diagram embedded in a comment and lets the user step through the moves that lead to it.
 * setDiagram keeps a clone of the diagram's generation settings and fixes the area to its print
 * bounds. It also collects, in play order, the nodes between the figure node and the last node
 * that carry a move or setup. onClick walks that list with the forward and back buttons. showNode
 * switches the cursor between one node drawn with the default generation and the final diagram
 * drawn with the diagram's settings. updateCaptureCounts shows or hides the title, the exception
 * text and the button row.
 */
package net.alromex.android.board;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.alromex.hactarLite.R;
import net.alromex.sgf.Node;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.property.ValueSetup;
import net.alromex.sgf.text.SgfTextUtil;
import net.alromex.sgf.view.BoardViewOptions;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.DiagramElements;
import net.alromex.sgf.view.DiagramGeneration;
import net.alromex.sgf.view.ExceptionFormatter;

/**
 * A board fragment subclass used for displaying diagrams in comments
 */

public class CommentedBoardFragment extends BoardFrag implements View.OnClickListener {
    /**
     * Static, so every instance shares this generation for single-node views.
     */
    protected static DiagramGeneration defaultGeneration = new DiagramGeneration(0);
    /**
     * Used only to format exception text: ko is combined and coordinates are not Japanese-style.
     */
    protected static final BoardViewOptions boardViewOptions = new BoardViewOptions(){

        @Override
        public boolean isCombineKo() {
            return true;
        }

        @Override
        public boolean isCoordinateJapanese(){
            return false;
        }

    };
    protected DiagramGeneration generation;
    /**
     * Nodes in play order that carry a move or setup; nodes without either are skipped.
     */
    ArrayList<Node> nodes = new ArrayList<>();
    protected Diagram diagram;
    protected Node lastNode;
    protected Node figureNode;
    protected ImageButton forwardButton;
    protected ImageButton backButton;
    /**
     * Threshold for the button row; the default of 5 needs five collected nodes.
     */
    protected int minNodes = 5;
    /**
     * True while the cursor shows the full diagram at lastNode; false while it shows one entry of
     * nodes.
     */
    protected boolean showDiagram = true;

    /**
     * Reverses in place by swapping pairs from both ends. With five nodes it swaps 0↔4 and 1↔3 and
     * leaves index 2 alone.
     */
    private void reverseNodes(List<Node> nodes) {
        for (int i = 0; i < nodes.size() / 2; i++) {
            int l = nodes.size() - i - 1;
            Node element = nodes.get(i);
            nodes.set(i, nodes.get(l));
            nodes.set(l, element);
        }
    }

    private void showNode(Node n) {
        // Null selects the full diagram, with the cursor at lastNode and the diagram's generation.
        // A node selects that step, with the default generation.
        showDiagram = n == null;
        if (showDiagram) {
            cursor.setCurrentNode(lastNode);
            cursor.setGeneration(generation);
        } else {
            cursor.setCurrentNode(n);
            cursor.setGeneration(defaultGeneration);
        }
    }


    /**
     * Set the source diagram for this board. The nodes to display are retrieved
     * from this diagram, as well as its {@link DiagramGeneration} options for
     * displaying the final diagram (settings). Those settings are used when displaying
     * {@link #showDiagram} = true
     *
     * @param diagram the source diagram.
     */
    public void setDiagram(Diagram diagram) {
        this.diagram = diagram;
        lastNode = diagram.getLastNode();
        figureNode = diagram.getFigureNode();
        // The fragment keeps a clone of the diagram's generation, used whenever the full diagram
        // is shown.
        this.generation = (DiagramGeneration) diagram.getGeneration().clone();
        setFixedArea(diagram.getPrintBounds());
        nodes.clear();
        ArrayList<Node> l = new ArrayList<>();
        Node n = lastNode;
        // Walks backwards along the path from the last node. The walk stops after the figure node,
        // or at the start of the path if the figure node is never met.
        while (n != null) {
            BoardMove move = n.getBoardMove();
            ValueSetup setup = n.getValueSetup();
            if (move != null || setup != null) {
                l.add(n);
            }
            // The check comes after the add, so the figure node itself is kept when it has a move
            // or setup.
            if (n == figureNode)
                break;
            n = (Node) n.getPreviousInPath();
        }
        // Nodes are collected newest-first, so they are reversed into play order before filling
        // the cleared list.
        reverseNodes(l);
        nodes.addAll(l);
        // A newly set diagram always starts on the full diagram view.
        showNode(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews(getView());
        if (savedInstanceState != null) {
            // Restores only the flag saved in onSaveInstanceState.
            showDiagram = savedInstanceState.getBoolean("showDiagram");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment for options-menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    protected void updateCaptureCounts() {
        Diagram d = diagram;
        // The source diagram is used only when one is set and the full view is showing; otherwise
        // the diagram comes from getCurrentDiagram.
        if (d == null || !showDiagram) {
            d = getCurrentDiagram();
        }
        DiagramElements de = d.getElements();
        String title = d.getDiagramTitle();
        TextView t = getTitleView();
        // The title line appears for a non-empty title enabled in the elements, or whenever a move
        // range is to be added, even with no title.
        if ((title != null && title.length() > 0 && de.isTitle()) || de.isAddMoveRange()) {
            t.setVisibility(View.VISIBLE);
            t.setText(SgfTextUtil.mergeDiagramRangeTitle(d));
        } else {
            t.setVisibility(View.GONE);
        }
        ArrayList<ExceptionFormatter> exceptions = ExceptionFormatter.getExceptionTextView(d);
        // The exception view is shown only for a non-null, non-empty list.
        if (exceptions != null && exceptions.size() > 0) {
            TextView tv = getExceptionView();
            String text = ExceptionFormatter.getText(exceptions, boardViewOptions);
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
        } else {
            getExceptionView().setVisibility(View.GONE);
        }
        // With the default minNodes of 5, a diagram that has four move or setup nodes hides the
        // buttons.
        getButtonRow().setVisibility(nodes.size() >= minNodes ? View.VISIBLE : View.GONE);
        // The superclass runs last, after the title, exception and button visibility are set.
        super.updateCaptureCounts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.comment_board, container, false);
        ViewGroup buttonRow = v.findViewById(R.id.commented_button_row);
        // With attachToRoot true, the buttons are inflated into buttonRow and the call returns
        // buttonRow itself, which is then searched for the two buttons.
        View buttons = inflater.inflate(R.layout.comment_tools_review, buttonRow, true);
        forwardButton = buttons.findViewById(R.id.commented_forward);
        backButton = buttons.findViewById(R.id.commented_back);
        forwardButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // The board view from this layout becomes the fragment's board.
        setBoard((Board) v.findViewById(R.id.board));
        return v;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the diagram-or-node flag is saved.
        outState.putBoolean("showDiagram", showDiagram);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onClick(View v) {
        // Clicks do nothing until there are nodes and the cursor has a game.
        if (nodes.size() == 0 || getCursor().getGame() == null) {
            return;
        }
        if (v == forwardButton) {
            // Forward from the full diagram goes to the first node, and forward from the last
            // node, or from a node not in the list, returns to the full diagram. With three nodes
            // the cycle is diagram, 0, 1, 2, diagram.
            if (showDiagram) {
                showNode(nodes.get(0));
            } else {
                int i = nodes.indexOf(cursor.getCurrentNode());
                if (i >= 0 && i < nodes.size() - 1)
                    showNode(nodes.get(i + 1));
                else
                    showNode(null);
            }
        } else if (v == backButton) {
            // Back mirrors forward: from the full diagram it jumps to the last node, and from
            // index 0, or from a node not in the list (index -1), it returns to the full diagram.
            if (showDiagram) {
                showNode(nodes.get(nodes.size() - 1));
            } else {
                int i = nodes.indexOf(cursor.getCurrentNode());
                if (i > 0)
                    showNode(nodes.get(i - 1));
                else
                    showNode(null);
            }

        }
    }

    protected ViewGroup getButtonRow() {
        // Looks the view up on every call, so it needs the fragment's view to exist.
        return (ViewGroup) getView().findViewById(R.id.commented_button_row);
    }

    protected TextView getExceptionView() {
        return (TextView) getView().findViewById(R.id.commented_exceptions);
    }

    protected TextView getTitleView() {
        return getView().findViewById(R.id.commented_board_title);
    }

    /**
     * Set the minimum number of nodes needed before the next/prev buttons are shown. Default
     * is 5.
     */
    public void setMinNodes(int minNodes) {
        // Not validated: a value of 0 or less shows the button row even for an empty list.
        this.minNodes = minNodes;
    }

}
