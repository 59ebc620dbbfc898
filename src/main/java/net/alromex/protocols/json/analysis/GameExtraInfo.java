package net.alromex.protocols.json.analysis;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.alromex.util.NoObfuscation;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder(toBuilder = true, setterPrefix = "set")
public class GameExtraInfo implements NoObfuscation {

    public static int MODEL_ID_PLAYERS = 100;

    private Integer gameContext;
    private Integer playerModelId;
    private float[] playerParams;
    private Long playerParameterMask;
    private Integer playerRank;
    private Integer opponentRank;
    private Integer handicap;
    private Integer playerGames;
    private Integer gameTime;
    private Integer year;

    /**
     * Tests whether bit {@code index} of the player parameter mask is set.
     *
     * @param index parameter index
     * @return {@code true} if the mask is set and bit {@code index} is active
     */
    public boolean isActiveParameters(int index) {
        // Mask 5 (binary 101) gives true for index 0 and 2 and false for 1. A long shift uses only
        // the low six bits of index, so 64 tests bit 0.
        return playerParameterMask != null && ((playerParameterMask >> index) & 1L) != 0;
    }
}
