// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FluidState: only the members VECTOR HUD calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) { this.fluid = fluid; }

    /** getType / isEmpty / is(TagKey) / isSource */
    public Fluid m_76152_() { return fluid; }
    public boolean m_76178_() { return fluid == Fluids.EMPTY; }
    public boolean m_205070_(TagKey<Fluid> tag) { return fluid.m_205067_(tag); }
    public boolean m_76170_() { return !m_76178_(); }
}
