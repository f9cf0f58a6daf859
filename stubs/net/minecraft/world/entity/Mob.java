// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Mob: only the members VECTOR HUD calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    public LivingEntity target;
    public boolean aggressive;

    public Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    /** getTarget / isAggressive */
    public LivingEntity m_5448_() { return target; }
    public boolean m_5912_() { return aggressive; }
}
