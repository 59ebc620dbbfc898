/*
 * Holds four iteration counts for different kinds of analysis, as a plain Lombok data object.
 */
package net.alromex.protocols.json.analysis;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.alromex.util.NoObfuscation;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class AnalysisConfig implements NoObfuscation {
    /**
     * The all-arguments constructor takes the counts in declaration order (move, extra, game,
     * score); each is 0 under the no-argument constructor.
     */
    private int moveAnalysisIterations;
    private int extraAnalysisIterations;
    private int gameAnalysisIterations;
    private int scoreAnalysisIterations;
}
