// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.TamableAnimal: only the members VECTOR HUD calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class TamableAnimal extends Animal {
    public LivingEntity owner;

    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    /** isTame / getOwner */
    public boolean m_21824_() { return owner != null; }
    public LivingEntity m_269323_() { return owner; }
}
