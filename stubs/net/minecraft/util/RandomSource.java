// Stand-in for Minecraft 1.20.1's net.minecraft.util.RandomSource: only the members VECTOR HUD calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** nextDouble */
    double m_188500_();

    /** create(long): seeded, so the stand-in game runs the same way each time */
    static RandomSource m_216335_(long seed) {
        Random r = new Random(seed);
        return r::nextDouble;
    }
}
