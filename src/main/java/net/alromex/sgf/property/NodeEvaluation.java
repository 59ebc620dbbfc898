/*
 * Evaluation data for one game node: a hash, the komi, the node's overall MoveEvaluation, and a
 * per-point map of policy values, with Lombok accessors and a builder.
 */
package net.alromex.sgf.property;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.alromex.sgf.BoardPosition;
import net.alromex.util.NoObfuscation;

@Data
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public class NodeEvaluation implements NoObfuscation {
    private long hash;
    private float komi;
    private MoveEvaluation evaluation;
    private Map<BoardPosition, PolicyEvaluation> positions;
}
