// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ItemStack: only the members VECTOR HUD calls.
// Holds item, count, damage (and enchantments, a custom name and the crossbow's charged flag).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Damage, enchantments, custom name and the charged flag are plain fields rather than the game's
 * NBT tag, so a stack carries no other tag data.
 */
public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private int damage;
    public final Map<Enchantment, Integer> enchantments = new HashMap<>();
    public String customName;
    public boolean charged;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty / getItem / is(Item) */
    public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0; }
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    public boolean m_150930_(Item i) { return m_41720_() == i; }

    /** isSameItemSameTags(ItemStack, ItemStack) */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        // Damage is not compared, unlike the game, where damage sits in the tag, so two stacks
        // that differ only in damage count as different there.
        return a.m_41720_() == b.m_41720_() && a.enchantments.equals(b.enchantments)
                && java.util.Objects.equals(a.customName, b.customName) && a.charged == b.charged;
    }

    /** getCount / getMaxStackSize */
    public int m_41613_() { return m_41619_() ? 0 : count; }
    public int m_41741_() { return m_41720_().maxStackSize; }

    /** isDamageableItem / isDamaged / getDamageValue / setDamageValue / getMaxDamage */
    public boolean m_41763_() { return !m_41619_() && m_41720_().maxDamage > 0; }
    public boolean m_41768_() { return m_41763_() && damage > 0; }
    public int m_41773_() { return damage; }
    public void m_41721_(int d) { damage = Math.max(0, d); }
    public int m_41776_() { return m_41720_().maxDamage; }

    /** getUseAnimation */
    public UseAnim m_41780_() { return m_41720_().useAnim; }
    /** getHoverName */
    public Component m_41786_() { return Component.m_237113_(customName != null ? customName : m_41720_().englishName()); }
    /** isCorrectToolForDrops(BlockState) */
    public boolean m_41735_(BlockState st) { return m_41720_().m_8096_(st); }

    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
