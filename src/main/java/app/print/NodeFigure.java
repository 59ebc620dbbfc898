/*
 * Collects what one node contributes to the printout: the diagram drawn at it, its comments, and
 * the label and game it was first added with. DiagramPrinter creates one per node; setDiagram also
 * updates lastDiagram, while setLastDiagram changes only lastDiagram.
 */
package app.print;

import java.util.ArrayList;

import net.alromex.sgf.BoardObject;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.property.FamilyMove;
import net.alromex.sgf.property.ValueMove;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.TextComment;

public class NodeFigure {

    private final Node node;
    private final Game game;

    private Diagram diagram;
    private Diagram lastDiagram;

    private final ArrayList<TextComment> comments = new ArrayList<>();

    private final String name;

    public NodeFigure(String label,Game game,Node node) {
        this.name = label;
        this.node = node;
        this.game = game;
    }

    /**
     * Reads the node's move property and returns null when the node has none.
     */
    public BoardObject getMove() {
        ValueMove family = (ValueMove) node.getFamilyValue(FamilyMove.getFamilyMove());
        return  family == null ? null :family.getMove();
    }

    public ArrayList<TextComment> getComments() {
        return comments;
    }

    public void setDiagram(Diagram diagram) {
        this.lastDiagram = this.diagram = diagram;
    }

    public Diagram getDiagram() {
        return diagram;
    }

    public void setLastDiagram(Diagram diagram) {
        this.lastDiagram = diagram;
    }
}
