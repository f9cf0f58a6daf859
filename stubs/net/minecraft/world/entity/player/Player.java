// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Player: only the members VECTOR HUD calls.
// Hands and armour live in the Inventory, as in the game; abilities and food are plain state. The attack-strength
// ticker counts ticks since the last blow, as the game's does.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    /** experienceLevel, experienceProgress */
    public int f_36078_;
    public float f_36080_;
    public int attackStrengthTicker;

    public Player(Level level) {
        super(EntityType.PLAYER, level);
        this.eyeHeight = 1.62F;
    }

    /** tickDeath: a dead player stays in the level */
    @Override protected void m_6153_() { f_20919_ = ++deathTime; }

    /** getInventory / getAbilities / getFoodData */
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public Abilities getAbilities() { return m_150110_(); }
    public FoodData m_36324_() { return foodData; }

    /** getAttackStrengthScale(float): back to 1 over the main hand's cooldown (20 / its attack speed ticks) */
    public float m_36403_(float t) {
        return Mth.m_14036_((attackStrengthTicker + t) * m_21205_().m_41720_().attackSpeed / 20F, 0F, 1F);
    }

    /** tick: the attack-strength ticker counts on */
    @Override public void m_8119_() {
        super.m_8119_();
        attackStrengthTicker++;
    }

    /** displayClientMessage: a client player shows it; here nothing happens */
    public void m_5661_(Component message, boolean actionBar) {}

    /** isSpectator / isCreative: the client player classes answer from the game mode */
    @Override public abstract boolean m_5833_();
    public abstract boolean m_7500_();

    @Override public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.m_8020_(Inventory.SLOT_OFFHAND);
            default -> inventory.m_8020_(36 + slot.m_20749_());
        };
    }

    @Override public void m_8061_(EquipmentSlot slot, ItemStack st) {
        switch (slot) {
            case MAINHAND -> inventory.m_6836_(inventory.f_35977_, st);
            case OFFHAND -> inventory.m_6836_(Inventory.SLOT_OFFHAND, st);
            default -> inventory.m_6836_(36 + slot.m_20749_(), st);
        }
    }

    /** getProjectile(ItemStack): off hand, main hand, then the inventory; creative players always have an arrow */
    @Override public ItemStack m_6298_(ItemStack weapon) {
        if (!(weapon.m_41720_() instanceof ProjectileWeaponItem)) return ItemStack.f_41583_;
        boolean crossbow = weapon.m_41720_() instanceof CrossbowItem;
        for (ItemStack st : new ItemStack[]{m_21206_(), m_21205_()})
            if (ammo(st, crossbow)) return st;
        for (int i = 0; i < inventory.m_6643_(); i++)
            if (ammo(inventory.m_8020_(i), crossbow)) return inventory.m_8020_(i);
        return abilities.f_35937_ ? new ItemStack(Items.f_42412_) : ItemStack.f_41583_;
    }

    private static boolean ammo(ItemStack st, boolean crossbow) {
        return !st.m_41619_() && (st.m_41720_() instanceof ArrowItem || crossbow && st.m_150930_(Items.f_42688_));
    }
}
