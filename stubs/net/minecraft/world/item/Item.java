// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Item: only the members VECTOR HUD calls.
// The properties the mod asks about are plain fields set at registration: durability, stack size,
// armour slot and defence, tool kind/tier/speed, use animation, and the attack damage and speed a held item gives
// (a bare hand's 1 and 4 unless it says otherwise).
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.state.BlockState;

public class Item {
    String id = "air";
    public int maxDamage, maxStackSize = 64;
    public EquipmentSlot armorSlot;
    public int defense;
    /** "pickaxe", "axe", "shovel", "hoe" or null; tier 0 wood/gold .. 4 netherite; mining speed */
    public String tool;
    public int tier;
    public float speed = 1.0F;
    public float attackDamage = 1.0F, attackSpeed = 4.0F;
    public UseAnim useAnim = UseAnim.NONE;

    public Item() {}

    Item durability(int d) {
        maxDamage = d;
        maxStackSize = 1;
        return this;
    }
    Item stack(int n) { maxStackSize = n; return this; }
    Item armor(EquipmentSlot slot, int defense) { armorSlot = slot; this.defense = defense; return this; }
    Item tool(String tool, int tier, float speed) { this.tool = tool; this.tier = tier; this.speed = speed; return this; }
    Item use(UseAnim a) { useAnim = a; return this; }
    Item attack(float damage, float speed) { attackDamage = damage; attackSpeed = speed; return this; }

    /** isCorrectToolForDrops(BlockState) */
    public boolean m_8096_(BlockState st) {
        return tool != null && tool.equals(st.m_60734_().tool) && tier >= st.m_60734_().toolLevel;
    }

    /** "diamond_pickaxe" → "Diamond Pickaxe" (the game's English name) */
    public String englishName() {
        StringBuilder b = new StringBuilder();
        for (String w : id.split("_")) {
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }

    @Override public String toString() { return id; }
}
