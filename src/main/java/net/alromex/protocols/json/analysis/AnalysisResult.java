/*
 * Pairs one node evaluation with per-move evaluations keyed by board position; a plain Lombok data
 * object.
 */
package net.alromex.protocols.json.analysis;

import java.util.LinkedHashMap;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.property.MoveEvaluation;
import net.alromex.sgf.property.NodeEvaluation;
import net.alromex.util.NoObfuscation;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class AnalysisResult implements NoObfuscation {

    private NodeEvaluation root;

    /**
     * LinkedHashMap keeps the insertion order of moves; keys match through BoardPosition's equals
     * and hashCode.
     */
    private LinkedHashMap<BoardPosition, MoveEvaluation> moves;

}
