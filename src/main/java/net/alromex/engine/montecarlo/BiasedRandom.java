/*
 * Extends Random with a coin flip weighted in 256ths.
 */
package net.alromex.engine.montecarlo;

import java.util.Random;

public class BiasedRandom  extends Random {

    public boolean chance(int chance256) {
        // next(8) is uniform over 0..255, so chance256 = 64 returns true about one time in four.
        return chance256 > this.next(8);
    }

}
