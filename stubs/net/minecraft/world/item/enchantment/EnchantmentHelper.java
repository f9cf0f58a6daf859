// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.EnchantmentHelper: only the members VECTOR HUD calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /** getItemEnchantmentLevel(Enchantment, ItemStack) */
    public static int m_44843_(Enchantment e, ItemStack st) {
        return st.m_41619_() ? 0 : st.enchantments.getOrDefault(e, 0);
    }
}
