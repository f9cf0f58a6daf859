// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluid: only the members VECTOR HUD calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class Fluid {
    private final TagKey<Fluid> tag;
    private final FluidState state;

    Fluid(TagKey<Fluid> tag) {
        this.tag = tag;
        this.state = new FluidState(this);
    }

    /** is(TagKey) */
    public boolean m_205067_(TagKey<Fluid> t) { return tag != null && tag.equals(t); }

    /** defaultFluidState */
    public FluidState m_76145_() { return state; }
}
