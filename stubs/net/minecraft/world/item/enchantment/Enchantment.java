// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.Enchantment: only the members VECTOR HUD calls.
package net.minecraft.world.item.enchantment;

public class Enchantment {
    public final String id;

    public Enchantment(String id) { this.id = id; }

    @Override public String toString() { return "minecraft:" + id; }
}
