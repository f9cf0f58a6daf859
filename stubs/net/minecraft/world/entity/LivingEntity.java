// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity: only the members VECTOR HUD calls.
// Health, equipment per slot, hurt/death timers, effects and the item in use are plain state (use stops when the
// main hand's item changes; effects count down and run out; invisible while under invisibility).
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private float health;
    public float maxHealth;
    public float absorption;
    /** hurtTime, deathTime, swinging: f_/Mojang pairs are one state, always set together */
    public int f_20916_, hurtTime;
    public int f_20919_, deathTime;
    public boolean f_20911_, swinging;
    public int swingTime;
    public boolean fallFlying, autoSpinAttack, onClimbable;
    public MobType mobType;
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public ItemStack useItem = ItemStack.f_41583_;
    public int useItemTicks;
    public DamageSource lastDamageSource;
    public LivingEntity lastHurtByMob;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.maxHealth = type.maxHealth;
        this.health = type.maxHealth;
        this.mobType = type.mobType;
    }

    /** getHealth / setHealth / getMaxHealth / getAbsorptionAmount */
    public float m_21223_() { return health; }
    public float getHealth() { return m_21223_(); }
    public void m_21153_(float h) { health = Math.max(0F, Math.min(h, maxHealth)); }
    public float m_21233_() { return maxHealth; }
    public float getMaxHealth() { return m_21233_(); }
    public float m_6103_() { return absorption; }

    /** isDeadOrDying / isAlive */
    public boolean m_21224_() { return health <= 0F; }
    public boolean isDeadOrDying() { return m_21224_(); }
    @Override public boolean m_6084_() { return !m_213877_() && health > 0F; }

    /** hurt: the stand-in game's damage, no armour maths */
    public boolean m_6469_(DamageSource src, float amount) {
        if (!m_6084_()) return false;
        m_21153_(health - amount);
        f_20916_ = hurtTime = 10;
        lastDamageSource = src;
        if (src != null && src.m_7639_() instanceof LivingEntity by) lastHurtByMob = by;
        return true;
    }
    /** tick: hurt and death timers, the swing, the item in use and the effects count on */
    @Override public void m_8119_() {
        super.m_8119_();
        activeEffects.values().removeIf(fx -> !fx.m_267577_() && --fx.duration <= 0);
        invisible = m_21023_(MobEffects.byId("invisibility")); // as the game's updateInvisibilityStatus
        if (f_20916_ > 0) f_20916_ = --hurtTime;
        if (health <= 0F) m_6153_();
        if (f_20911_ && ++swingTime >= 6) { swingTime = 0; f_20911_ = swinging = false; }
        if (m_6117_() && m_21205_() != useItem) useItem = ItemStack.f_41583_; // the hand changed: use stops
        if (m_6117_()) useItemTicks++;
    }

    /** tickDeath: a dead mob is gone after 20 ticks */
    protected void m_6153_() {
        f_20919_ = ++deathTime;
        if (deathTime >= 20) removed = true;
    }

    /** getLastDamageSource / getLastHurtByMob */
    public DamageSource m_21225_() { return lastDamageSource; }
    public LivingEntity m_21188_() { return lastHurtByMob; }

    /** getItemBySlot / setItemSlot */
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }
    public void m_8061_(EquipmentSlot slot, ItemStack st) { equipment.put(slot, st); }
    /** getMainHandItem / getOffhandItem */
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    /** getArmorValue: the defence of the worn armour */
    public int m_21230_() {
        int v = 0;
        for (EquipmentSlot s : EquipmentSlot.values())
            if (s.m_20743_() == EquipmentSlot.Type.ARMOR) v += m_6844_(s).m_41720_().defense;
        return v;
    }
    public int getArmorValue() { return m_21230_(); }
    /** getProjectile(ItemStack) */
    public ItemStack m_6298_(ItemStack weapon) { return ItemStack.f_41583_; }
    /** getMainArm */
    public HumanoidArm m_5737_() { return mainArm; }
    /** getMobType */
    public MobType m_6336_() { return mobType; }

    /** hasEffect / getActiveEffects / getActiveEffectsMap */
    public boolean m_21023_(MobEffect e) { return activeEffects.containsKey(e); }
    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }
    public Map<MobEffect, MobEffectInstance> m_21221_() { return activeEffects; }

    /** isUsingItem / getUseItem / getTicksUsingItem */
    public boolean m_6117_() { return !useItem.m_41619_(); }
    public ItemStack m_21211_() { return useItem; }
    public int m_21252_() { return m_6117_() ? useItemTicks : 0; }

    /** isFallFlying / isAutoSpinAttack / onClimbable */
    public boolean m_21255_() { return fallFlying; }
    public boolean isFallFlying() { return m_21255_(); }
    public boolean m_21209_() { return autoSpinAttack; }
    public boolean m_6147_() { return onClimbable; }
}
