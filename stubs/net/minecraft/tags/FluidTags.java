// Stand-in for Minecraft 1.20.1's net.minecraft.tags.FluidTags: only the members VECTOR HUD calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    private FluidTags() {}

    /** WATER, LAVA */
    public static final TagKey<Fluid> f_13131_ = new TagKey<>("fluid", new ResourceLocation("minecraft", "water"));
    public static final TagKey<Fluid> f_13132_ = new TagKey<>("fluid", new ResourceLocation("minecraft", "lava"));
}
