// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffect: only the members VECTOR HUD calls.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public class MobEffect {
    private final String name;
    private final MobEffectCategory category;

    public MobEffect(String name, MobEffectCategory category) {
        this.name = name;
        this.category = category;
    }

    /** getDisplayName / getCategory */
    public Component m_19482_() { return Component.m_237113_(name); }
    public MobEffectCategory m_19483_() { return category; }

    @Override public String toString() { return name; }
}
