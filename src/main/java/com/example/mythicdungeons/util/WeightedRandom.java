/*
 * Picks one list element at random, with odds proportional to a caller-supplied weight, where
 * negative weights count as zero.
 */
package com.example.mythicdungeons.util;

import java.util.List;
import java.util.Random;
import java.util.function.ToDoubleFunction;

public final class WeightedRandom {
    private WeightedRandom() {
    }

    /**
     * Returns null for a null or empty list; the weight function runs twice per element, so it
     * must give the same result each time.
     */
    public static <T> T pick(List<T> values, ToDoubleFunction<T> weightFunction, Random random) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        double total = 0.0D;
        for (T value : values) {
            total += Math.max(0.0D, weightFunction.applyAsDouble(value));
        }
        // When no element has positive weight, every element is equally likely.
        if (total <= 0.0D) {
            return values.get(random.nextInt(values.size()));
        }
        double pick = random.nextDouble() * total;
        double cursor = 0.0D;
        for (T value : values) {
            cursor += Math.max(0.0D, weightFunction.applyAsDouble(value));
            // With weights 1 and 3, the total is 4, so a roll of 2.5 passes the first bucket
            // (cursor 1) and lands in the second (cursor 4).
            if (pick <= cursor) {
                return value;
            }
        }
        // Floating-point rounding can leave the roll just past the last bucket.
        return values.get(values.size() - 1);
    }
}
