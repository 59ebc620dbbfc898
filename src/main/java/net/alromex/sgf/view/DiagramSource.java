/*
 * Supplies a diagram together with its title and the selected board area.
 */
package net.alromex.sgf.view;

import net.alromex.sgf.BoardArea;

/**
 * A source of a diagram to show, with its title and the selected board area.
 */
public interface DiagramSource {

    public Diagram getDiagram();

    public String getTitle();

    public BoardArea getSelected();
}
