// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CrossbowItem: only the members VECTOR HUD calls.
package net.minecraft.world.item;

public class CrossbowItem extends ProjectileWeaponItem {
    /** isCharged(ItemStack) */
    public static boolean m_40932_(ItemStack st) { return st.charged; }
}
