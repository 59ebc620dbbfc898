/*
 * Request body holding the boards of a game; Lombok generates accessors, equals, hashCode,
 * toString and both constructors.
 */
package net.alromex.protocols.json.analysis;

import java.util.List;

import go.board.GoBoard2;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.alromex.util.NoObfuscation;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class AnalyseGameRequest implements NoObfuscation {

    /**
     * Stays null when built with the no-argument constructor.
     */
    private List<GoBoard2> boards;
}
