// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BowItem: only the members VECTOR HUD calls.
package net.minecraft.world.item;

public class BowItem extends ProjectileWeaponItem {
    /** getPowerForTime(int) */
    public static float m_40661_(int ticks) {
        float f = ticks / 20.0F;
        f = (f * f + f * 2.0F) / 3.0F;
        return Math.min(f, 1.0F);
    }
}
