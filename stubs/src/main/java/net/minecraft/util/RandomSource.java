// Stand-in for Minecraft's RandomSource (1.21.1, Mojang names): a source of random numbers. Not Minecraft's code.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    double nextDouble();

    float nextFloat();

    static RandomSource create() {
        return create(new Random().nextLong());
    }

    /** A source that gives the same numbers each time for the same seed. */
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public double nextDouble() {
                return random.nextDouble();
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }
        };
    }
}
