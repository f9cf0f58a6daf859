// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.Enchantments: only the members VECTOR HUD calls.
package net.minecraft.world.item.enchantment;

public final class Enchantments {
    private Enchantments() {}

    /** INFINITY_ARROWS */
    public static final Enchantment f_44952_ = new Enchantment("infinity");
}
