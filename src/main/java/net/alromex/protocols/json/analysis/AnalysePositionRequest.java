/*
 * Request body naming one board, a main-search flag and extra board positions; Lombok generates
 * accessors, equality and both constructors.
 */
package net.alromex.protocols.json.analysis;

import java.util.List;

import go.board.GoBoard2;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.alromex.sgf.BoardPosition;
import net.alromex.util.NoObfuscation;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AnalysePositionRequest implements NoObfuscation {
    private GoBoard2 game;
    /**
     * Defaults to false when built without arguments.
     */
    private boolean mainSearch;
    /**
     * Null unless set.
     */
    private List<BoardPosition> extra;
}
