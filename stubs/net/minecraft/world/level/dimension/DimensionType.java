// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.dimension.DimensionType: only the members VECTOR HUD calls.
// The record components keep the SRG names the mod reads (hasSkyLight f_223549_, hasCeiling f_63856_).
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

import net.minecraft.util.valueproviders.IntProvider;

public record DimensionType(OptionalLong f_63854_, boolean f_223549_, boolean f_63856_, int f_156647_, int f_156648_,
                            IntProvider m_223569_, int m_223570_) {
    /** The three vanilla dimension types (fixed time, sky light, ceiling, min y, height, spawn light test, block light limit). */
    public static final DimensionType OVERWORLD = new DimensionType(OptionalLong.empty(), true, false, -64, 384, new IntProvider(0, 7), 0);
    public static final DimensionType NETHER = new DimensionType(OptionalLong.of(18000L), false, true, 0, 256, new IntProvider(7, 7), 15);
    public static final DimensionType END = new DimensionType(OptionalLong.of(6000L), false, false, 0, 256, new IntProvider(0, 7), 0);

    /** hasFixedTime */
    public boolean m_63967_() { return f_63854_.isPresent(); }

    /** timeOfDay(long) */
    public float m_63904_(long dayTime) {
        double d = frac((double) f_63854_.orElse(dayTime) / 24000.0 - 0.25);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0F;
    }

    private static double frac(double v) { return v - Math.floor(v); }
}
