// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluids: the three fluids (source states only).
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = new Fluid(null);
    public static final Fluid WATER = new Fluid(FluidTags.f_13131_);
    public static final Fluid LAVA = new Fluid(FluidTags.f_13132_);
}
