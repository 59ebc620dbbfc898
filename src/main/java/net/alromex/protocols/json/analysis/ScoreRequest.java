/*
 * Carries one GoBoard2 game as the content of a score request, with Lombok-generated accessors and
 * constructors.
 */
package net.alromex.protocols.json.analysis;

import go.board.GoBoard2;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.alromex.util.NoObfuscation;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ScoreRequest implements NoObfuscation {

    private GoBoard2 game;
}
