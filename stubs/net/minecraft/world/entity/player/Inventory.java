// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Inventory: only the members VECTOR HUD calls.
// Slots 0..35 are items (0..8 the hotbar), 36..39 armour (feet..head), 40 the off hand, as in the game.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int SLOT_OFFHAND = 40;

    private final ItemStack[] slots = new ItemStack[41];
    /** selected */
    public int f_35977_;

    public Inventory() { Arrays.fill(slots, ItemStack.f_41583_); }

    /** getContainerSize */
    public int m_6643_() { return slots.length; }
    /** getItem / setItem */
    public ItemStack m_8020_(int i) { return i >= 0 && i < slots.length ? slots[i] : ItemStack.f_41583_; }
    public void m_6836_(int i, ItemStack st) { slots[i] = st; }
    /** getSelected */
    public ItemStack m_36056_() { return slots[f_35977_]; }
}
