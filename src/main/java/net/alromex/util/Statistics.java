package net.alromex.util;

import java.util.Arrays;
import java.util.Random;

/**
 * Collection of useful statistical algorithms.
 */
public class Statistics {

    /**
     * If the sum of all weights is 1, then selectRandom
     * will return index k with probability weights[k]
     */
    public static int selectRandom (float [] weights, Random random) {
        double total = 0;
        double sum = 0;
        // Weights need not sum to 1; the draw is scaled by their total. With {1, 3} and a draw of
        // 0.3 the target is 1.2, giving index 1.
        for (float w : weights) sum += w;
        total = sum * random.nextDouble();
        sum = 0;
        int index = 0;
        for (float w : weights) {
            sum += w;
            // The strict comparison means the loop never picks a zero weight. The fallback covers
            // rounding; an empty array yields -1.
            if (sum > total) return index;
            index++;
        }
        return weights.length - 1;
    }
    
    /**
     * Selects a random index among those whose weight lies above the
     * threshold, skipping the ignored index. Each candidate is chosen with
     * probability proportional to its excess over the threshold, relative
     * to the largest excess, raised to the given exponent.
     *
     * @return the selected index, or -1 if no weight exceeds the threshold.
     */
    public static int selectTemperature (float [] weights, Random random,
        float exponent, int ignore, float threshold) {
        int length = weights.length;
        int [] list = new int [length];
        float topWeight = 0.0f;
        int offset = 0;
        for (int i = 0; i < length; i++) {
            // An index outside the array excludes nothing.
            if (i == ignore) continue;
            float excess = weights [i] - threshold;
            if (excess > 0.0f) {
                list [offset++] = i;
                if (excess > topWeight) topWeight = excess;
            }
        }
        if (topWeight == 0 || offset == 0) return -1;
        if (offset == 1) return list [0];
        float [] sums = new float [offset];
        double sum = 0;
        for (int i = 0; i < offset; i++) {
            // Each weight is (excess / topWeight)^exponent: exponent 0 gives every candidate the
            // same chance, larger exponents favour the top candidate more.
            sum += Math.pow ((double) (weights [list [i]] - threshold) / topWeight, exponent);
            sums [i] = (float) sum;
        }
        int sample = Arrays.binarySearch (sums,
            sums [offset - 1] * random.nextFloat());
        // A missed search gives the first cumulative sum above the draw, i.e. the candidate whose
        // interval contains it.
        return list [sample < 0 ? -sample - 1 : sample];
    }

}
