/*
 * Holds the board positions counted as black's area and as white's area, as two sets, with
 * Lombok-generated accessors, equality, hash code and constructors.
 */
package net.alromex.protocols.json.analysis;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.alromex.sgf.BoardPosition;
import net.alromex.util.NoObfuscation;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ScoreAreas implements NoObfuscation {

    private Set<BoardPosition> blackArea;
    private Set<BoardPosition> whiteArea;
}
